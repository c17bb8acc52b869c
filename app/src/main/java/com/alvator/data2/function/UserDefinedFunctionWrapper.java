package com.alvator.data2.function;

import com.alvator.data2.DataType;

@SuppressWarnings("unchecked")
public class UserDefinedFunctionWrapper implements Function
{
	private Function m_Function;

    /**
     * Construct instance by wrapping given User Defined Function.
     */
    public UserDefinedFunctionWrapper(Function function) {
        m_Function = function;
    }

    /**
     * @see com.alvator.data2.function.Function#clone()
     */
    public Object clone() {
        // The wrapped function is cloned too, so copies do not share accumulated state.
        return new UserDefinedFunctionWrapper((Function)m_Function.clone());
    }

    /**
     * @see com.alvator.data2.function.Function#equals(Object)
     */
    @Override
    public boolean equals(Object obj) {
        // Any two wrappers whose functions report the same name are equal, whatever those
        // functions hold.
        if (!(obj instanceof UserDefinedFunctionWrapper))
    		return false;
        return ((UserDefinedFunctionWrapper)obj).getName().equals(this.getName());
    }

    /**
     * @see com.alvator.data2.function.Function#getName()
     */
    public String getName() {
        return m_Function.getName();
    }

    /**
     * @see com.alvator.data2.function.Function#getResult()
     */
    public Object getResult() {
        return m_Function.getResult();
    }
    
    /**
     * @see com.alvator.data2.function.Function#getResultName(String)
     */
    public String getResultName(String dataColumnName) {
        return m_Function.getResultName(dataColumnName);
    }
    
    /**
     * @see com.alvator.data2.function.Function#getResultType(DataType)
     */
    public DataType getResultType(DataType dataType) {
        return m_Function.getResultType(dataType);
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Hashes by name so it agrees with equals.
        return this.getName().hashCode();
    }

    public void reset() {
        m_Function.reset();
    }

    @Override
    public String toString() {
        return "UserDefinedFunction:" + this.getName();
    }

    /**
     * @see com.alvator.data2.function.Function#update(Object)
     */
    public void update(Object object) {
    	m_Function.update(object);
    }
    
    /**
     * Update the wrapped function with the given object array.
     * @param objects Array of objects to update with.
     */
	public void update(Object objects[])
	{
		m_Function.update(objects);
	}
}
