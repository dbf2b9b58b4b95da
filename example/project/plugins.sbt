resolvers += Resolver.mavenLocal

addSbtPlugin("software.jalvatro" % "sbt-openrewrite" % "0.1.0-SNAPSHOT")
