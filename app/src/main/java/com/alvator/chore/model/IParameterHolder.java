/*
 * Declares indexed and list access to an ordered collection of Parameter objects, plus adding and
 * removing.
 */
package com.alvator.chore.model;

import java.util.List;

public interface IParameterHolder {

    public int getParameterCount();
    public Parameter getParameter(int index);
    public void addParameter(Parameter parameter);
    public void removeParameter( Parameter parameter );
    public List<Parameter> getParameterList();
}
