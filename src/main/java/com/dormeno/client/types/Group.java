/*
 * An ArrayList that is itself a BaseType, so groups can nest.
 */
package com.dormeno.client.types;

import java.util.ArrayList;

/**
 * 类型为T的值的序列
 */
public class Group<T extends BaseType> extends ArrayList<T> implements BaseType{
	private static final long serialVersionUID = 1L;
}
