package com.ta.utdid2.a.a;

public class g {
	public static boolean a_5(String str) {
		return str == null || str.length() <= 0;
	}
}
