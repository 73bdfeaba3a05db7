/*
 * Orders CSoft items by title with a Collator for Locale.CHINA, which sorts Chinese names by
 * pinyin.
 */
package com.wj.market.util;

import com.wj.factory.CSoft;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * 按应用名称排序，中文按拼音顺序 (Collator of Locale.CHINA)
 */
public class PinyinComparator implements Comparator<CSoft> {
	/**
	 * The Collator is created once per comparator and reused by every compare.
	 */
	private final Collator collator = Collator.getInstance(Locale.CHINA);

	@Override
	public int compare(CSoft s1, CSoft s2) {
		return collator.compare(s1.getTitle(), s2.getTitle());
	}
}
