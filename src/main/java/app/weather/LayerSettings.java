package app.weather;

/**
 * Display settings of a layer, stored as newline-separated text.
 */
public class LayerSettings {
	/**
	 * @see MeteoTidesDialogFragment#colorPalette
	 */
	public int layerType=-1;//Default value for unset
	public float alpha=1;
	public boolean visible=true;
	public boolean reversed=false, showLabels=true;
	public String unit="---";
	public float speedFactor=1;
	public int arrowStyle=-1;//Default value for unset
	
	public LayerSettings(){}
	
	@Override public String toString()
	{
		// The leading -1 fills field 0, which the parser skips. This keeps the fields in parse
		// order.
		return(-1+"\n"+layerType+"\n"+alpha+"\n"+visible+"\n"+reversed
				+"\n"+showLabels+"\n"+unit+"\n"+speedFactor+"\n"+arrowStyle);
	}
	public LayerSettings(String name, String stringValue_)
	{
		int classIndex=-1;
		String split[]=stringValue_.split("\n");
		// A stored string needs at least 8 lines. arrowStyle on line 9 is optional, so shorter
		// strings keep -1.
		if(split.length>1){
				layerType=Integer.parseInt(split[1]);
				alpha=Float.parseFloat(split[2]);
				visible=Boolean.parseBoolean(split[3]);
				reversed=Boolean.parseBoolean(split[4]);
				showLabels=Boolean.parseBoolean(split[5]);
				unit=(split[6]);
				speedFactor=Float.parseFloat(split[7]);
				if(split.length>=9)
					arrowStyle=Integer.parseInt(split[8]);

		}
		else	//generate from default
		{
			// These indices select entries in MeteoTidesDialogFragment.colorPalette. Several classes
			// share an index.
			if(name.equals(WindVectorLayer.class.getName()))classIndex=0;
			else if(name.equals(TemperatureLayer.class.getName()))classIndex=9;
			else if(name.equals(CurrentLayer.class.getName()))classIndex=3;
			else if(name.equals(CurrentsLayer.class.getName()))classIndex=3;
			else if(name.equals(WindBarbLayer.class.getName()))classIndex=6;
			else if(name.equals(VelocityArrowLayer.class.getName()))classIndex=3;
			else if(name.equals(RectangularWaterLevelLayer.class.getName()))classIndex=3;
			else if(name.equals(CurvedGridIsoLayer.class.getName()))classIndex=9;
			else if(name.equals(WaveLayer.class.getName()))classIndex=2;
			if(classIndex>=0)//unknown classes keep the unset layer type
				layerType=MeteoTidesDialogFragment.colorPalette[classIndex];
		}
	}
}
