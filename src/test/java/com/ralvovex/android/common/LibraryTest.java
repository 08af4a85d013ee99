/*
 * Checks two behaviours. XML elements marked i:nil must come out of the position and login parsers
 * as null without breaking the rest of the record. An AbstractModule built on a PropertyResolver
 * must bind the interface to the class named in the property keyed by the interface's full name,
 * and fall back to its default implementation when that class cannot be loaded.
 */
package com.ralvovex.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.inject.Guice;
import com.ralvovex.android.spritezero.AppTestBase;
import com.ralvovex.android.common.di.AbstractModule;
import com.ralvovex.android.common.di.PropertyResolver;
import com.ralvovex.android.spritezero.model.CPosition;
import com.ralvovex.android.spritezero.parser.PrsPostions;
import com.ralvovex.android.spritezero.parser.PrsUser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Nil elements and the property-driven bindings of common.di. */
@RunWith(AppTestBase.Runner.class)
public class LibraryTest
{
	/**
	 * Declares the i prefix for the XML Schema instance namespace, so the i:nil attributes in the
	 * test documents resolve.
	 */
	private static final String NS_I = " xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"";
	private final Context _context = RuntimeEnvironment.getApplication();

	@Test
	public void nilElementsParseAsNull()
	{
		// roadSpd is nil and must read as null, while the sibling pstSpd still parses as 50.
		List<CPosition> positions = new PrsPostions(_context).parse("<ArrayOfposition" + NS_I + "><position><vid>101</vid><event>1</event>"
				+ "<lpt>2024-01-02T08:29:00Z</lpt><la>51.5</la><lo>-0.14</lo><add>High St</add><spd>42.5</spd><head>NE</head><ptos/>"
				+ "<roadSpd i:nil=\"true\"/><pstSpd>50</pstSpd><place i:nil=\"true\"/></position></ArrayOfposition>");
		assertNull(positions.get(0).getRoadSpeed());
		assertEquals(50f, positions.get(0).getPostedSpeed(), 0f);
		// The nil km2mil element must not stop the login result from being read.
		assertEquals("SUCCESS", new PrsUser(_context).parse("<loginresp" + NS_I + "><result>SUCCESS</result><km2mil i:nil=\"true\"/></loginresp>").getResult());
	}

	public interface IGreeter { }
	public static class DefaultGreeter implements IGreeter { }
	public static class OtherGreeter implements IGreeter { }

	/**
	 * Sets the property, then asks a fresh injector for IGreeter, so each call sees only its own
	 * binding.
	 */
	private static IGreeter resolve(String className)
	{
		PropertyResolver properties = new PropertyResolver();
		properties.setProperty(IGreeter.class.getName(), className);
		return Guice.createInjector(new AbstractModule<IGreeter>(properties) {
			@Override
			protected Class<IGreeter> getInterface() { return IGreeter.class; }
			@Override
			protected Class<? extends IGreeter> getDefaultImplementation() { return DefaultGreeter.class; }
		}).getInstance(IGreeter.class);
	}

	@Test
	public void moduleBindsTheNamedClass()
	{
		// The spaces around the name check that it is trimmed before the class is loaded.
		assertTrue(resolve(" " + OtherGreeter.class.getName() + " ") instanceof OtherGreeter);
	}

	@Test
	public void moduleFallsBackToTheDefaultForAMissingClass()
	{
		assertTrue(resolve("com.example.NoSuchGreeter") instanceof DefaultGreeter);
	}
}
