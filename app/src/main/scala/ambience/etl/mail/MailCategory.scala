package ambience.etl
package mail

/** The mail steps: mail composed and sent, IMAP folders listed and read. */
object MailCategory extends ETLNodeCategory {

  lazy val all: List[Builder] = List(SendMail, ComposeMail, IMAPFolderList, IMAPReadFolder)

  lazy val definition: ETLStepCategory =
    ETLStepCategory("Category.mail", all.map(_.stepType))

  def register(): Unit =
    all.foreach(StepBuilderRegistry.register)
}
