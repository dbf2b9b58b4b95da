/*
 * Runs OpenRewrite recipes over a project's source files from sbt tasks. buildEnvironment gathers
 * recipes from the runtime classpath and an optional YAML file. run and dryRun both go through
 * listResults, which activates and validates the named recipes, parses Java, Kotlin and XML
 * sources while sampling their formatting style, attaches the detected styles as markers and runs
 * the recipe. The grouped results (generated, deleted, moved, in place) are then either only
 * logged or written to disk relative to the project directory. A recipe exception is rethrown
 * before any result is logged or written.
 */
package software.jalvatro.openrewrite

import org.openrewrite.binary.Binary
import org.openrewrite.config.{Environment, YamlResourceLoader}
import org.openrewrite.internal.InMemoryLargeSourceSet
import org.openrewrite.java.internal.JavaTypeCache
import org.openrewrite.java.style.Autodetect
import org.openrewrite.java.tree.J
import org.openrewrite.java.JavaParser
import org.openrewrite.kotlin.style.Autodetect as KotlinAutodetect
import org.openrewrite.kotlin.tree.K
import org.openrewrite.kotlin.KotlinParser
import org.openrewrite.quark.Quark
import org.openrewrite.remote.Remote
import org.openrewrite.xml.style.{Autodetect as XmlAutodetect}
import org.openrewrite.xml.tree.Xml
import org.openrewrite.xml.XmlParser
import org.openrewrite.{ExecutionContext, InMemoryExecutionContext, Validated, Result}
import org.openrewrite.SourceFile
import sbt.{IO, Keys}
import sbt.io.Using

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.util.Properties
import java.util.stream.Collectors
import scala.jdk.CollectionConverters.*

object OpenRewrite {

    /**
      * Load the OpenRewrite configuration.
      *
      * @param configFile   The path to the rewrite.yml file.
      * @param streams      The sbt task streams.
      */
    def buildEnvironment(configFile: File, streams: Keys.TaskStreams): Environment = {
        // No properties are set before they are handed to the YAML loader.
        val properties = new Properties() // todo Read from pom.properties?
        // Classpath recipes are always scanned; the empty varargs array supplies no package names
        // to the scan.
        val builder = Environment.builder().scanRuntimeClasspath(Array.empty[String]*)

        // A missing config file only logs a warning, so the environment then holds just the
        // classpath recipes.
        if (configFile.exists()) {
            // Using closes the stream when the block ends, so the loader has to be handed to the
            // builder inside it.
            Using.fileInputStream(configFile) { is =>
                val loader = new YamlResourceLoader(is, configFile.toURI, properties)
                builder.load(loader)
            }
        } else {
            streams.log.warn(s"OpenRewrite config file not found: ${configFile}")
        }

        builder.build()
    }

    /**
      * Run the named recipes and update the working directory with changes.
      *
      * @param environment   The OpenRewrite environment.
      * @param activeRecipes The name of the recipes to run.
      * @param projectDir    The root project directory
      * @param sources       The source code files to run the recipe on.
      * @param streams       The sbt task streams.
      */
    def run(environment: Environment,
            activeRecipes: Seq[String],
            projectDir: File, sources: Seq[File],
            streams: Keys.TaskStreams
    ): Unit = {
        // Throwables reported to this context are printed instead of thrown, so such errors do not
        // stop the run.
        implicit val context: InMemoryExecutionContext = new InMemoryExecutionContext((t: Throwable) => t.printStackTrace())
        val results = listResults(environment, context, activeRecipes, projectDir, sources, streams)
        // listResults returns None when no recipe is active, and then nothing is applied.
        results foreach { res =>
            applyResults(res, context, projectDir, streams)
        }
    }

    /**
      * Run the named recipes and report which files would be changed.
      *
      * @param environment   The OpenRewrite environment.
      * @param activeRecipes The name of the recipes to run.
      * @param projectDir    The root project directory.
      * @param sources       The source code files to run the recipe on.
      * @param streams       The sbt task streams.
      */
    def dryRun(environment: Environment,
               activeRecipes: Seq[String],
               projectDir: File,
               sources: Seq[File],
               streams: Keys.TaskStreams
    ): Unit = {
        implicit val context: InMemoryExecutionContext = new InMemoryExecutionContext((t: Throwable) => t.printStackTrace())
        val results = listResults(environment, context, activeRecipes, projectDir, sources, streams)
        results foreach { res =>
            dryRunResults(res, streams)
        }
    }

    private def dryRunResults(results: RewriteResults, streams: Keys.TaskStreams): Unit = {
        // The exception check comes first, so a failed recipe stops the report before any file is
        // listed.
        results.findFirstException.foreach { error =>
            streams.log.error("The recipe produced an error. Please report this to the recipe author.")
            throw error
        }
        results.generated.foreach { result =>
            logit(streams, "These recipes would generate new file", result, result.getAfter.getSourcePath)
        }

        results.deleted.foreach { result =>
            logit(streams, "These recipes would delete file", result, result.getBefore.getSourcePath)
        }

        results.moved.foreach { result =>
            logit(streams, "These recipes would move file from ", result, result.getBefore.getSourcePath, Some(result.getAfter.getSourcePath))
        }

        results.inPlace.foreach { result =>
            logit(streams, "These recipes would make changes to", result, result.getBefore.getSourcePath)
        }

        streams.log.info("Run rewriteRun to apply the recipes.")
    }

    private def applyResults(results: RewriteResults, context: ExecutionContext, projectDir: File, streams: Keys.TaskStreams): Unit = {
        // Checking for a recipe exception before the loops below means no file is written, deleted
        // or moved when any result failed.
        results.findFirstException.foreach { error =>
            streams.log.error("The recipe produced an error. Please report this to the recipe author.")
            throw error
        }
        // Groups are handled in a fixed order: generated, deleted, moved, then in-place edits.
        results.generated.foreach { result =>
            logit(streams, "Generated new file", result, result.getAfter.getSourcePath)
            writeUpdatedFile(result, context, projectDir.toPath)
        }

        results.deleted.foreach { result =>
            logit(streams, "Deleted file", result, result.getBefore.getSourcePath)
            // Source paths in results are relative, so they are resolved against the project
            // directory before deleting.
            IO.delete(projectDir.toPath.resolve(result.getBefore.getSourcePath).toFile)
        }

        results.moved.foreach { result =>
            logit(streams, "File has been moved from ", result, result.getBefore.getSourcePath, Some(result.getAfter.getSourcePath))
            handleMove(result, context, projectDir.toPath)
        }

        results.inPlace.foreach { result =>
            logit(streams, "Changes have been made to", result, result.getBefore.getSourcePath)
            writeUpdatedFile(result, context, projectDir.toPath)
        }

        streams.log.info("Please review and commit the results.")
    }

    private def listResults(environment: Environment,
                            context: ExecutionContext,
                            activeRecipes: Seq[String],
                            projectDir: File,
                            sources: Seq[File],
                            streams: Keys.TaskStreams
    ): Option[RewriteResults] = {
        val recipe = environment.activateRecipes(activeRecipes.asJava)
        // A recipe named after the Noop recipe class means none of the requested names were
        // activated, so None is returned and callers do nothing.
        recipe.getName match {
            case "org.openrewrite.Recipe$Noop"   =>
                streams.log.warn("No active recipes")
                None
            case _ =>
                // validateAll adds its results to the supplied Java list and returns it, which is
                // converted back to a Scala buffer here.
                val validated = recipe.validateAll(context, scala.collection.mutable.Buffer.empty[Validated[Object]].asJava).asScala
                val failedValidations = validated.flatMap(_.failures().asScala)
                // Validation failures are logged but do not abort; the recipe still runs below.
                if (failedValidations.nonEmpty) {
                    failedValidations.foreach { invalidRecipe =>
                        streams.log.error(s"Recipe validation error in ${invalidRecipe.getProperty}: ${invalidRecipe.getMessage}")
                    }
                    streams.log.error("One or more recipes failed validation. Continuing with valid recipes.")
                }

                // The detectors are filled by peek while each parse method collects its stream, so
                // they must exist before parsing and be built only after all three parses finish.
                val javaDetector = Autodetect.detector()
                val kotlinDetector = KotlinAutodetect.detector()
                val xmlDetector = XmlAutodetect.detector()
                val sourceFiles = parseJavaFiles(context, javaDetector, sources, projectDir) ++
                        parseKotlinFiles(context, kotlinDetector, sources, projectDir) ++
                        parseXmlFiles(context, xmlDetector, sources, projectDir)

                val stylesByType = Map(
                    classOf[J.CompilationUnit] -> javaDetector.build(),
                    classOf[K.CompilationUnit] -> kotlinDetector.build(),
                    classOf[Xml.Document] -> xmlDetector.build()
                )

                // Each file is checked against every style type and gains the marker of each type
                // its class is assignable to; a file matching none, such as an unknown type, stays
                // unchanged.
                val markedSourceFiles = sourceFiles.map { f =>
                    stylesByType.foldLeft(f) { case (acc, (t, s)) =>
                        if (t.isAssignableFrom(acc.getClass)) {
                            acc.withMarkers(acc.getMarkers.add(s))
                        } else acc
                    }
                }

                streams.log.info(s"All sources parsed, running active recipes: ${activeRecipes.mkString(", ")}")
                // All marked files are run together as one in-memory source set, and the run is
                // wrapped so callers can read results by kind.
                val recipeRun = recipe.run(new InMemoryLargeSourceSet(markedSourceFiles.asJava), context)
                Some(RewriteResults(recipeRun))
        }
    }

    /**
     * Each call builds a new parser with its own fresh type cache.
     */
    private def createJavaParser(): JavaParser = {
        JavaParser.fromJavaVersion()
            .typeCache(new JavaTypeCache())
            .build()
    }

    /**
     * Paths are resolved against rootPath and missing parent directories are created first, so
     * generated files in new packages can be written.
     */
    private def writeUpdatedFile(result: Result, context: ExecutionContext, rootPath: Path): Unit = {
        val targetPath = rootPath.resolve(result.getAfter.getSourcePath)
        val targetFile = targetPath.toFile
        IO.createDirectory(targetFile.getParentFile)
        // Binary content is written as raw bytes and Remote content is streamed into the file. Any
        // other tree is printed with its own charset, falling back to UTF-8 when that is null. For
        // example, a Java file with a null charset is written as UTF-8 text.
        result.getAfter match {
            case after: Binary =>
                IO.write(targetFile, after.getBytes)
            case after: Remote =>
                Using.bufferedInputStream(after.getInputStream(context))(IO.transfer(_, targetFile))
            // Nothing is written for a Quark, so a generated Quark creates no file.
            case _: Quark  => // no-op - empty file
            case after =>
                val charset = Option(after.getCharset).getOrElse(StandardCharsets.UTF_8)
                IO.write(targetFile, result.getAfter.printAll(charset), charset)
        }
    }

    /**
     * Moves take two paths: a Quark has no printable content, so the original file is moved on
     * disk to keep its bytes, while any other tree deletes the original and writes the printed
     * result at the new path.
     */
    private def handleMove(result: Result, context: ExecutionContext, rootPath: Path): Unit = {
        val originalPath = rootPath.resolve(result.getBefore.getSourcePath)
        val originalDirectory = originalPath.getParent.toFile
        val targetPath = rootPath.resolve(result.getAfter.getSourcePath)

        // Quarks will be empty, so no need to write them again
        if (result.getAfter.isInstanceOf[Quark]) {
            IO.createDirectory(targetPath.getParent.toFile)
            IO.move(originalPath, targetPath)
        } else {
            IO.delete(originalPath.toFile)
            writeUpdatedFile(result, context, rootPath)
        }

        // We will leave the directory if it still has contents.
        if (IO.listFiles(originalDirectory).isEmpty) {
            IO.delete(originalDirectory)
        }
    }

    /**
     * Only files ending in .java are parsed; others are ignored here and picked up by the Kotlin
     * or XML parsers if their extension matches.
     */
    private def parseJavaFiles(context: ExecutionContext, javaDetector: Autodetect.Detector, sources: Seq[File], projectDir: File): Seq[SourceFile] = {
        val parser = createJavaParser()
        val javaSources = sources.collect {
            case file if file.getName.endsWith(".java") => file.toPath
        }
        // peek feeds each parsed file to the style detector, and collecting into a list forces the
        // stream so sampling has finished when this returns.
        parser.parse(javaSources.asJava, projectDir.toPath, context)
            .peek(javaDetector.sample)
            .collect(Collectors.toList[SourceFile]).asScala
    }

    /**
     * Only files ending in .kt are selected; other extensions such as .kts are not parsed by this
     * method.
     */
    private def parseKotlinFiles(context: ExecutionContext, detector: KotlinAutodetect.Detector, sources: Seq[File], projectDir: File): Seq[SourceFile] = {
        val parser = KotlinParser.builder()
            .typeCache(new JavaTypeCache())
            .build()
        val kotlinSources = sources.collect {
            case file if file.getName.endsWith(".kt") => file.toPath
        }
        parser.parse(kotlinSources.asJava, projectDir.toPath, context)
            .peek(detector.sample)
            .collect(Collectors.toList[SourceFile]).asScala
    }

    /**
     * Only files ending in .xml are parsed, and each parsed document is sampled by the XML style
     * detector as the stream is collected.
     */
    private def parseXmlFiles(context: ExecutionContext, detector: XmlAutodetect.Detector, sources: Seq[File], projectDir: File): Seq[SourceFile] = {
        val parser = XmlParser.builder().build()
        val xmlSources = sources.collect {
            case file if file.getName.endsWith(".xml") => file.toPath
        }
        parser.parse(xmlSources.asJava, projectDir.toPath, context)
            .peek(detector.sample)
            .collect(Collectors.toList[SourceFile]).asScala
    }

    /**
     * Builds one log line per result, then one indented line per recipe that changed it. Options
     * whose value is null are dropped, and the braces are added only when at least one option
     * remains. For example, a recipe with options a=1 and b=2 is shown as "name:{ a=1, b=2}".
     */
    private def logit(streams: Keys.TaskStreams, message: String, result: Result, path: Path, toPath: Option[Path] = None): Unit = {
        val sb = new StringBuilder()
        sb.append(message)
        sb.append(" ")
        sb.append(path.toString)
        toPath foreach { p =>
            sb.append(" to ")
            sb.append(p.toString)
        }
        sb.append(" by:")
        result.getRecipeDescriptorsThatMadeChanges.asScala foreach { recipe =>
            sb.append("\n    ")
            sb.append(recipe.getName)
            val options = recipe.getOptions.asScala.flatMap { option =>
                Option(option.getValue).map(value => s"${option.getName}=${value}")
            }
            if (options.nonEmpty) {
                options.addString(sb, ":{ ", ", ", "}")
            }
        }
        streams.log.info(sb.toString)
    }
}
