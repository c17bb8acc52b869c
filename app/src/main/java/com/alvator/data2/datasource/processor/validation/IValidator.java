/*
 * One check on a record; failures are reported through Validator.addError.
 */
package com.alvator.data2.datasource.processor.validation;

import com.alvator.data2.DataRecord;

interface IValidator
{
    public void validate(Validator validator, DataRecord record);
}
