// The codec configuration of the model's derived codecs that name none: field names as written, and a field the
// stored document lacks takes its default (a rule set is first stored with only its name, owner and access).
package ambience.businessrules.model

given io.circe.derivation.Configuration = io.circe.derivation.Configuration.default.withDefaults
