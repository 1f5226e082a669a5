package com.dormeno.client.parsers;

import com.dormeno.client.types.BaseType;

/**
 * BaseParser
 * 
 */
public abstract class AbstractParser<T extends BaseType> implements Parser<T> {
}
