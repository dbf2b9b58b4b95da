package software.jalvatro.openrewrite

import org.openrewrite.{RecipeException, RecipeRun, Result}
import org.openrewrite.table.SourcesFileErrors

import scala.jdk.CollectionConverters.*

/**
  * The results of a recipe run, by the kind of change that each one makes.
  *
  * @param recipeRun The run whose changeset and data tables are read.
  */
case class RewriteResults(recipeRun: RecipeRun) {
    private val results = recipeRun.getChangeset.getAllResults.asScala.toSeq
    private val changed = results.filter(r => r.getBefore != null && r.getAfter != null)

    val generated: Seq[Result] = results.filter(_.getBefore == null)
    val deleted: Seq[Result] = results.filter(_.getAfter == null)
    val moved: Seq[Result] = changed.filter(r => r.getBefore.getSourcePath != r.getAfter.getSourcePath)
    val inPlace: Seq[Result] = changed.filter(r => r.getBefore.getSourcePath == r.getAfter.getSourcePath)

    /**
      * A recipe that throws while it visits a file leaves no result for that file: the run records
      * the error in its SourcesFileErrors data table instead, and the first one is given back here.
      */
    def findFirstException: Option[Throwable] =
        recipeRun.getDataTableRows[SourcesFileErrors.Row](classOf[SourcesFileErrors]).asScala.headOption.map { row =>
            new RecipeException(s"${row.getRecipe} failed on ${row.getSourcePath}:\n${row.getStackTrace}")
        }
}
