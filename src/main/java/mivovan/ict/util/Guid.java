/*
 * Returns the 32 hex digits of a random UUID with the hyphens removed.
 */
package mivovan.ict.util;

import java.util.UUID;

/**
 * 生成 32 位全局唯一标识
 */
public class Guid {
	public static String get() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
