/*
 * Carries one form submission as an immutable value: form and workflow ids, optional validator
 * chain names, raw parameters, referer and language.
 */
package ambience.form.designer

import com.alvator.webserver.I18N

/**
 * The two validator fields are Options, so None stands for a name that was not supplied.
 */
final case class SubmitInfo(formId: String,
                            workflowId: String,
                            workflowInstanceId: String,
                            validatorChainSet: Option[String],
                            validatorChain: Option[String],
                            rawParams: String,
                            referer: String,
                            acceptLanguage: I18N.Language)
