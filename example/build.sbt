rewriteActiveRecipes := Seq("example.Greeting")
