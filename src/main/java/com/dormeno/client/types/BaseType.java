/*
 * Empty marker interface; Group accepts only element types that implement it.
 */
package com.dormeno.client.types;

public interface BaseType {

}
