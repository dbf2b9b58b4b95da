/*
 * JUnit tests that drive OpenRewrite.run and dryRun against a temporary directory seeded with
 * Java, Kotlin and XML files. Most tests write a rewrite.yml declaring a composite recipe
 * test.Recipe, build the environment from it, run it, and then inspect the files. A full run must
 * edit, generate, delete and rename files, while a dry run, a failing recipe or an empty recipe
 * list must leave every input untouched.
 */
package software.jalvatro.openrewrite

import org.junit.Assert.*
import org.junit.Test
import org.openrewrite.RecipeException
import sbt.{Def, IO, Keys}
import sbt.util.LogExchange

import java.io.File

class OpenRewriteTest {
    private val dir = IO.createTemporaryDirectory
    private val streams: Keys.TaskStreams =
        // Streams are built by hand so the tasks can be called outside sbt; their files go under
        // target in the temporary directory and their logs go to a logger named test.
        sbt.std.Streams[Def.ScopedKey[?]](_ => new File(dir, "target"), _ => "test", (_, _) => LogExchange.logger("test"))(Keys.streams.scopedKey)

    private val inputs = Map(
        "src/main/java/a/A.java" -> "package a;\n\nclass A {\n    String s = \"old\";\n}\n",
        "src/main/kotlin/B.kt" -> "class B {\n    val s = \"old\"\n}\n",
        "src/main/resources/c.xml" -> "<c>old</c>\n",
        "src/main/resources/gone.xml" -> "<gone/>\n",
        "src/main/resources/move.xml" -> "<move/>\n")
    // Seeding happens in the constructor, and JUnit creates a new instance per test method, so
    // each test starts with its own fresh directory.
    inputs.foreach { case (path, text) => IO.write(new File(dir, path), text) }
    private val sources = inputs.keys.toSeq.map(new File(dir, _))

    /**
     * Each argument becomes one item under recipeList, and its option lines, written with six
     * spaces, nest beneath the item's two-space dash.
     */
    private def rewriteYml(recipes: String*): Unit = IO.write(new File(dir, "rewrite.yml"),
        "type: specs.openrewrite.org/v1beta/recipe\nname: test.Recipe\nrecipeList:\n" + recipes.map("  - " + _ + "\n").mkString)

    /**
     * One recipe for each kind of change: in-place text edit, generated file, deleted file and
     * renamed file.
     */
    private val everything = Seq(
        "org.openrewrite.text.FindAndReplace:\n      find: old\n      replace: new",
        "org.openrewrite.text.CreateTextFile:\n      relativeFileName: gen/new.txt\n      fileContents: generated",
        "org.openrewrite.DeleteSourceFiles:\n      filePattern: \"**/gone.xml\"",
        "org.openrewrite.RenameFile:\n      fileMatcher: \"**/move.xml\"\n      fileName: moved.xml")

    private def environment = OpenRewrite.buildEnvironment(new File(dir, "rewrite.yml"), streams)
    private def read(path: String) = IO.read(new File(dir, path))
    private def assertInputsUnchanged(): Unit = {
        inputs.foreach { case (path, text) => assertEquals(path, text, read(path)) }
        assertFalse(new File(dir, "gen/new.txt").exists)
    }

    @Test def runAppliesEveryKindOfChange(): Unit = {
        rewriteYml(everything*)
        OpenRewrite.run(environment, Seq("test.Recipe"), dir, sources, streams)
        assertEquals("package a;\n\nclass A {\n    String s = \"new\";\n}\n", read("src/main/java/a/A.java"))
        assertEquals("class B {\n    val s = \"new\"\n}\n", read("src/main/kotlin/B.kt"))
        assertEquals("<c>new</c>\n", read("src/main/resources/c.xml"))
        assertEquals("generated", read("gen/new.txt"))
        assertFalse(new File(dir, "src/main/resources/gone.xml").exists)
        assertFalse(new File(dir, "src/main/resources/move.xml").exists)
        assertEquals("<move/>\n", read("src/main/resources/moved.xml"))
    }

    @Test def dryRunChangesNothing(): Unit = {
        rewriteYml(everything*)
        OpenRewrite.dryRun(environment, Seq("test.Recipe"), dir, sources, streams)
        assertInputsUnchanged()
    }

    @Test def recipeErrorAbortsRunBeforeAnyWrite(): Unit = {
        // The unclosed group makes the regex invalid; everything(1) would create gen/new.txt, so
        // its absence afterwards shows nothing was written before the exception.
        rewriteYml("org.openrewrite.text.FindAndReplace:\n      find: \"(unclosed\"\n      replace: x\n      regex: true", everything(1))
        assertThrows(classOf[RecipeException], () => OpenRewrite.run(environment, Seq("test.Recipe"), dir, sources, streams))
        assertInputsUnchanged()
    }

    @Test def noActiveRecipesChangesNothing(): Unit = {
        rewriteYml(everything*)
        OpenRewrite.run(environment, Seq.empty, dir, sources, streams)
        assertInputsUnchanged()
    }

    /**
     * No rewrite.yml is written here, so the environment is built without one and OrderImports
     * must come from the classpath; the List and Map imports end up sorted.
     */
    @Test def classpathRecipeRunsWithoutRewriteYml(): Unit = {
        val file = new File(dir, "src/main/java/a/I.java")
        IO.write(file, "package a;\n\nimport java.util.Map;\nimport java.util.List;\n\nclass I {\n    List<Map<String, String>> l;\n}\n")
        OpenRewrite.run(environment, Seq("org.openrewrite.java.OrderImports"), dir, Seq(file), streams)
        assertEquals("package a;\n\nimport java.util.List;\nimport java.util.Map;\n\nclass I {\n    List<Map<String, String>> l;\n}\n", IO.read(file))
    }
}
