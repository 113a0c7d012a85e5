/*
 * A checked exception that records an integer type code given at construction.
 */
package com.zenrivio.exceptions;

public class SMSCommandException extends Exception
{
    private int m_feature;
    private int m_ExceptionType;

    public SMSCommandException(int type)
    {
        m_ExceptionType = type;
    }

    private static final long serialVersionUID = -3670791675497835541L;
}
