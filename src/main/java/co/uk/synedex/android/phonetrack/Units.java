/*
 * Static conversions from metres and metres per second to display units. Lookups return factors
 * and labels keyed by the user's distance unit name: "mile", "kilometre" or "nautical mile". The
 * "mile" setting also switches elevation to feet.
 */
package co.uk.synedex.android.phonetrack;

public class Units 
{
	
	static public float m_to_km( float metres )
	{
		return metres/1000f;
	}
	
	static public float m_to_mi( float metres )
	{
		return metres/1609.344f;
	}	

	static public float m_to_nmi( float metres )
	{
		return metres/1852f;
	}	

	static public float m_to_ft( float metres )
	{
		return metres/0.3048f;
	}		

	static public float s_to_h( float seconds )
	{
		return seconds/3600f;
	}	
	
	static public float m_s_to_km_h( float metresPerSecond )
	{
		// s_to_h(1) is 1/3600 of an hour, so dividing by it multiplies by 3600. For example, 10
		// m/s gives 0.01 km divided by 1/3600, which is 36 km/h.
		return Units.m_to_km( metresPerSecond) / Units.s_to_h( 1 );
	}

	static public float m_s_to_mi_h( float metresPerSecond )
	{
		return Units.m_to_mi( metresPerSecond) / Units.s_to_h( 1 );
	}

	static public float m_s_to_kn( float metresPerSecond )
	{
		return (metresPerSecond*3600)/1852f;
	}	
	
	static public Float distanceConversionFactor( String userDistanceUnits )
	{
		Float factor = null;	
		
		// String.matches tests the whole string as a regex, so these literal patterns act as
		// exact, case-sensitive comparisons: "Mile" and "miles" do not match. An unknown unit
		// gives a null factor.
		if ( userDistanceUnits.matches( "mile" ) )
		{
			factor = Units.m_to_mi(1f);
		}
		else if ( userDistanceUnits.matches( "kilometre" ) )
		{
			factor = Units.m_to_km(1f);
		}
		else if ( userDistanceUnits.matches( "nautical mile" ) )
		{
			factor = Units.m_to_nmi(1f);
		}
		
		return factor;
	}
	
	static public Float distance( float metres, String userDistanceUnits )
	{
		// Unboxes the factor, so an unrecognised unit throws NullPointerException here; speed
		// behaves the same way.
		return metres * distanceConversionFactor(userDistanceUnits);
	}
	
	static public Float speedConversionFactor( String userDistanceUnits )
	{
		Float factor = null;	
		
		if ( userDistanceUnits.matches( "mile" ) )
		{
			factor = Units.m_s_to_mi_h(1f);
		}
		else if ( userDistanceUnits.matches( "kilometre" ) )
		{
			factor = Units.m_s_to_km_h(1f);
		}
		else if ( userDistanceUnits.matches( "nautical mile" ) )
		{
			factor = Units.m_s_to_kn(1f);
		}
	
		return factor;
	}
	
	static public Float elevationConversionFactor( String userDistanceUnits )
	{
		// Defaults to 1, meaning metres, for any unit but "mile"; with "mile", 100 m becomes about
		// 328.08 ft.
		Float factor = 1f;	
		
		if ( userDistanceUnits.matches( "mile" ) )
		{
			factor = Units.m_to_ft(1f);
		}
			
		return factor;
	}
	
	static public Float speed( float metresPerSecond, String userDistanceUnits )
	{
		return metresPerSecond * speedConversionFactor(userDistanceUnits);
	}
	
	static public String speedUnit( String userDistanceUnits )
	{
		// An unrecognised unit yields the label "???".
		String units = "???";	
		
		if ( userDistanceUnits.matches( "mile" ) )
		{
			units = "mph";
		}
		else if ( userDistanceUnits.matches( "kilometre" ) )
		{
			units = "km/h";
		}
		else if ( userDistanceUnits.matches( "nautical mile" ) )
		{
			units = "knot";
		}
	
		return units;		
	}
	
	static public String elevationUnit( String userDistanceUnits )
	{
		String units = "m";	
		
		if ( userDistanceUnits.matches( "mile" ) )
		{
			units = "ft.";
		}

		return units;		
	}
	
}
