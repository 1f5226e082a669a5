package com.dormeno.client.types;

/**
 * 服务类别。只在内存和本地category表中使用，所以不需要Parcelable。
 */
public class Category implements BaseType {
	/**
	 * 类别ID
	 */
	public int catId;

	/**
	 * 类别名称
	 */
	public String catName;
}
