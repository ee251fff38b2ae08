/*
 * Reads a split sentence's fields as four value/label pairs at indices 1 to 8 in the constructor,
 * with the fourth value taken as speed; if that speed is absent or unparseable, it falls back to
 * converting the third value with UnitConverter.
 */
package nmea;

import app.core.UnitConverter;

public class NmeaFieldSet 
{
  private final String[] fields;
  private float firstValue, secondValue, thirdValue, speedKnots;
  private String firstLabel, secondLabel, thirdLabel, speedLabel;
  private boolean valid = false;
  
  public float getSpeed() { return speedKnots; }
  
  public NmeaFieldSet(String[] splitFields)
  {
	  fields = splitFields;
	  
	  // With fewer than nine fields nothing is parsed, so all values stay 0 and all labels stay
	  // null.
	  if (fields.length >= 9)
	  {
		  try
		  {
			  if (!fields[1].equals(""))
			  {
				  // A value that fails to parse stays 0, but its label is still read from the next
				  // field.
				  try { firstValue = Float.parseFloat(fields[1]); } catch(Exception e) {}
				  firstLabel = fields[2];
			  }
			  
			  if (!fields[3].equals(""))
			  {
				  try { secondValue = Float.parseFloat(fields[3]); } catch(Exception e) {}
				  secondLabel = fields[4];
			  }
			  
			  boolean willConvert = false;
			  
			  if (!fields[5].equals(""))
			  {
				  try
				  {   	 
					  thirdValue = Float.parseFloat(fields[5]);
					  // This is set only after a successful parse, so an unparseable third value
					  // never feeds the speed fallback.
					  willConvert = true;
				  }
				  catch(Exception e) {}
				  
				  thirdLabel = fields[6];
			  }
			  
			  boolean speedIsOk = false;
			  if (!fields[7].equals(""))
			  {
				  try
				  {  	 
					  speedKnots = Float.parseFloat(fields[7]);
					  speedIsOk = true;
				  }
				  catch(Exception e) {}
				  
				  speedLabel = fields[8];
			  }
			  
			  // derive speed from the third pair, but only if not given by the fourth pair...
			  if (!speedIsOk && willConvert)
				  speedKnots = UnitConverter.convertFloat(thirdValue, UnitConverter.Unit.KNOT, 
						  		UnitConverter.Unit.KMPH); 
		  }
		  catch (Exception e) {}
	  }
  }
}
