package com.zalvolio.firebase.fcm;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.zalvolio.firebase.core.CommandContext;

/**
 * The extension's initializer, which AIR loads. Its context maps the function "command" to
 * AirCommand, and AS3_CONTEXT is that context while it lives.
 */
public class MyExtension implements FREExtension
{
	public static FREContext AS3_CONTEXT;
	
	@Override
	public void initialize() {
	}
	
	@Override
	public FREContext createContext(String contextType) {
		AS3_CONTEXT = new CommandContext(new AirCommand(), () -> AS3_CONTEXT = null);
		return AS3_CONTEXT;
	}
	
	@Override
	public void dispose() {
	}
}
