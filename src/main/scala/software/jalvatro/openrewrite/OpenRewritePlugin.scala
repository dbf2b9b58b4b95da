/*
 * Registers an sbt plugin that switches on for every project once the JVM plugin is loaded. It
 * adds keys for a recipe file, the recipe names to activate, and two tasks. Both tasks build an
 * environment from the recipe file. They then pass the active names, the project base directory,
 * the unmanaged main and test sources and resources, and the task streams on, one to
 * OpenRewrite.run and the other to OpenRewrite.dryRun.
 */
package software.jalvatro.openrewrite

import sbt.*
import sbt.Keys.*

/**
  * The sbt plugin: it hands OpenRewrite the build's settings, folder, sources and streams.
  */
object OpenRewritePlugin extends AutoPlugin {
    override def trigger = allRequirements
    override def requires = plugins.JvmPlugin

    object autoImport {
        val rewriteConfigLocation = settingKey[File]("The rewrite.yml file that declares recipes.")
        val rewriteActiveRecipes = settingKey[Seq[String]]("The names of the recipes to run.")
        val rewriteRun = taskKey[Unit]("Runs the active recipes and applies their changes.")
        val rewriteDryRun = taskKey[Unit]("Runs the active recipes and reports what they would change.")
    }
    import autoImport.*

    // Each parser picks its own files by extension from these.
    private val rewriteSources = Def.task {
        (Compile / unmanagedSources).value ++ (Compile / unmanagedResources).value ++
            (Test / unmanagedSources).value ++ (Test / unmanagedResources).value
    }

    /**
     * Defaults are rewrite.yml in the base directory and no active recipes; buildEnvironment is
     * called inside each task body, so it runs again on every invocation.
     */
    override lazy val projectSettings: Seq[Setting[?]] = Seq(
        rewriteConfigLocation := baseDirectory.value / "rewrite.yml",
        rewriteActiveRecipes := Seq.empty,
        rewriteRun := OpenRewrite.run(OpenRewrite.buildEnvironment(rewriteConfigLocation.value, streams.value),
            rewriteActiveRecipes.value, baseDirectory.value, rewriteSources.value, streams.value),
        rewriteDryRun := OpenRewrite.dryRun(OpenRewrite.buildEnvironment(rewriteConfigLocation.value, streams.value),
            rewriteActiveRecipes.value, baseDirectory.value, rewriteSources.value, streams.value)
    )
}
