/*
 * Contract that every JSON-to-model parser here implements: turn one JSONObject into one BaseType
 * subtype.
 */
package com.dormeno.client.parsers;

import com.dormeno.client.exceptions.GongliException;
import com.dormeno.client.types.BaseType;

import org.json.JSONObject;

/**
 * GeneralParser
 * 
 */
public interface Parser<T extends BaseType> {
    T parse(JSONObject jObject) throws GongliException;
}
