/*
 * Checked exception carrying only a detail message to its callers.
 */
package com.dormeno.client.exceptions;

public class GongliException extends Exception
{
	private static final long serialVersionUID = 1L;

	public GongliException(String detailMessage)
    {
        super(detailMessage);
    }
}
