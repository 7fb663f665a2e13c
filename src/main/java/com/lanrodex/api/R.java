package com.lanrodex.api;

public final class R {

	private R() {

	}
}
