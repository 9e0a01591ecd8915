package com.renritor.decoder.inspuremmcloud;

/**
 * Callback contract for a decode result and a surface-ready notice.
 */
public interface FunDecodeHandler {
	public void GetResult(Object result);
	
	public void SurfaceReady();
}
