/*
 * Draws the wind field as arrows or feathered barbs on the overlay canvas. updateScale picks, from
 * the current zoom, either one symbol per visible grid point from findVisibleIndices or a denser
 * lattice built by linear interpolation between grid points. Positions and components are stored
 * as integers scaled by 1E6 in parallel arrays. It then finds the strongest valid wind in knots so
 * that every symbol's length is relative to it, and calls drawArrow or drawBarb for each valid
 * point. Colour, visibility, labels and speed factor come from the layer settings read in the
 * constructor.
 */
package app.weather;

import android.graphics.Paint;
import android.graphics.Point;

import app.core.GeoUtils;
import app.geo.GeoPoint;
import app.draw.AntiAliasPaint;
import app.overlay.MapContext;

import com.seltefen.stwingpsmarinelibrary.MeteoTidesActivity;

import java.util.ArrayList;

public class WindVectorLayer extends Layer {
	private Point anchorPoint=new Point();
	private double zoomX, zoomY;
	/**
	 * sizeDp is the base symbol length in dp; baseSize is that length in overlay pixels, set once
	 * in the constructor and used both for the zoom ratios and as the longest shaft.
	 */
	private int sizeDp=35,baseSize;
	private final int maxSubdivisions=8;
	/**
	 * Threshold compared with the width and height values in updateScale's subdivision loop.
	 */
	private float minCellSize=3;
	private boolean drawBarbs,drawLabels;
	int selectedColor=0xFF505050;
	private int arrowColor=0xFF6969FF;
	
	/**
	 * True when the preference stored under this source's key is set; selected symbols are drawn
	 * in selectedColor instead of arrowColor.
	 */
	boolean selected=false;
	private float windScale=1;
	public WindVectorLayer(MapContext map, String _name, MeteoDataSource ds){
		super(map, _name,ds);

		// The settings fields are reused: layerType as the colour, visible as whether symbols are
		// drawn, showLabels for knot labels and speedFactor as the wind multiplier.
		arrowColor=settings.layerType;
		drawBarbs=settings.visible;
		drawLabels=settings.showLabels;
		windScale=settings.speedFactor;

		if((selected=map.preferences.getBoolean(String.valueOf(MeteoTidesActivity.sourceKey(name)), false)))
		{
			// Gives the matching speed contour layer the same multiplier, so its values agree with
			// the symbol lengths.
			Layer windSpeedLex=findLayer(MeteoTidesActivity.sourceKey(name));
			if(windSpeedLex!=null)
			{
				WindSpeedLayer windSpeedLayer=(WindSpeedLayer)windSpeedLex;
				// windScale has already been read from settings above.
				windSpeedLayer.speedScale=windScale;
			}

		}
		baseSize=map.overlay.scaleInt(sizeDp);
	}
	
	//largest power of two not above n (1 for n<2)
	int ceilPowerOfTwo(int n)
	{
		// For example, 6 halves to 3, then 1, then 0, counting 2 steps, so the result is 4.
		int result=0;
		while((n=n/2)!=0)
			result++;
		return(int) Math.pow(2, result);
	}
	
	@Override public boolean updateScale(){
		GeoUtils.trace();
		boolean result=super.updateScale();
		if(!result||data.interpolationFraction==-1)
			return(false);
			
		// Ratio of symbol size to the current scale; below 0.5 the subdivision search runs. For
		// example, baseSize 70 and scaleX 280 give 0.25.
		zoomX=baseSize/scaleX;
		zoomY=baseSize/scaleY;

		boolean subdivide=zoomX<0.5;
		int subdivisions=8,
		xKeys=1,
		yKeys=1;
		
		double latKey=1,
		lonKey=1;
		//halve the subdivisions until the grid cells are large enough on screen
		while(subdivide&&subdivisions>=2)
		{
			// Interpolated steps per grid cell: scaleX 800, baseSize 35 and 8 subdivisions give
			// 800/280, truncated to 2, so xKeys is 2. A quotient of 0 or 1 gives 1.
			xKeys=ceilPowerOfTwo((int)(scaleX/(baseSize*subdivisions)));
			yKeys=ceilPowerOfTwo((int)(scaleY/(baseSize*subdivisions)));
			// data.minLatitude and data.maxLatitude divided by the key counts; they serve below
			// both as the interpolation step and as the padding of the bounds tests.
			latKey=data.minLatitude/xKeys;
			lonKey=data.maxLatitude/yKeys;
			float height=(float)((host.overlay.bounds.north-host.overlay.bounds.south)/lonKey),
					width=(float)(GeoUtils.lonSpan(host.overlay.bounds.west, host.overlay.bounds.east)/latKey);
			// Halving lowers subdivisions and so raises xKeys and yKeys on the next pass; the loop
			// ends once both extents reach minCellSize or subdivisions drops below 2, keeping the
			// last keys.
			if(width<minCellSize)subdivisions/=2;
			else if(height<minCellSize)subdivisions/=2;
			if(width>=minCellSize&&height>=minCellSize)
				break;
		}

		// When subdivide was false, subdivisions stays 8 and zoomX is at least 0.5, so this is
		// false and the per-point path runs.
		boolean fullSubdiv=zoomX<0.5/subdivisions;
		int[] legLat=new int[0],legLon=new int[0],legU=new int[0],legV=new int[0];//positions and wind components, scaled by 1E6
		boolean[] legValid=new boolean[0];
		
		System.out.println("from layerWind: "+fullSubdiv);
		
		if(fullSubdiv)
		{
			int xlMin=-1,ylMin=-1,xlMax=0,ylMax=0;
			boolean setMin=true;
			// Finds the first and last columns whose data.latitudes value, widened by
			// data.minLatitude, overlaps the west to east bounds; xlMin stays -1 if none does.
			for(int i=0;i<data.columnCount;i++)if(data.latitudes[i]+data.minLatitude>=host.overlay.bounds.west&&
					data.latitudes[i]-data.minLatitude<=host.overlay.bounds.east)
			{
				if(setMin)
				{
					setMin=false;
					xlMin=i;
				}
				xlMax=i;
			}

			setMin=true;
			// Same search over rows, using data.longitudes widened by data.maxLatitude against the
			// south and north bounds.
			for(int i=0;i<data.rowCount;i++)if(data.longitudes[i]+data.maxLatitude>=host.overlay.bounds.south&&
					data.longitudes[i]-data.maxLatitude<=host.overlay.bounds.north)
			{
				if(setMin)
				{
					setMin=false;
					ylMin=i;
				}
				ylMax=i;
			}
			if(ylMin!=-1&&xlMin!=-1)
			{
				
				// Each gap between visible columns gets xKeys slots, plus one for the last column:
				// columns 4 to 6 with xKeys 4 give 2*4+1 = 9. Rows work likewise with yKeys, and
				// all slots are stored row by row.
				int arrayLength=(xlMax-xlMin)*xKeys+1,
					arrayHeight=(ylMax-ylMin)*yKeys+1;
				legLat=new int[arrayHeight*arrayLength];
				legLon=new int[arrayHeight*arrayLength];
				legU=new int[arrayHeight*arrayLength];
				legV=new int[arrayHeight*arrayLength];
				legValid=new boolean[arrayHeight*arrayLength];
				
				//values at the grid points
				for(int y=0;y<ylMax-ylMin+1;y++)
				{
					for(int x=0;x<xlMax-xlMin+1;x++)
					{
						// Grid points land every xKeys slots in a row and every yKeys rows,
						// leaving the slots between them for the interpolation passes.
						int legIndex=x*xKeys+y*yKeys*arrayLength;
						int index=(y+ylMin)*data.columnCount+xlMin+x;

						if(data.isValidIndex(index))
						{
							legLat[legIndex]=(int)(data.latitudes[x+xlMin]*1E6);
							legLon[legIndex]=(int)(data.longitudes[y+ylMin]*1E6);
							legU[legIndex]=(int)(data.getValue(MeteoDataSource.Parameter.WindXComp, index)*windScale*1E6f);
							legV[legIndex]=(int)(data.getValue(MeteoDataSource.Parameter.WindYComp, index)*windScale*1E6f);
							// A point counts only if it lies within the bounds widened by one
							// step; slots failing the test are skipped both in the maximum and
							// when drawing.
							legValid[legIndex]=data.latitudes[x+xlMin]+latKey>=host.overlay.bounds.west&&data.latitudes[x+xlMin]-latKey<=host.overlay.bounds.east&&data.longitudes[y+ylMin]+lonKey>=host.overlay.bounds.south&&data.longitudes[y+ylMin]-lonKey<=host.overlay.bounds.north;
						}
						else
							legValid[legIndex]=false;
						
					}

				}

				//interpolate between grid points along the rows
				for(int y=0;y<ylMax-ylMin+1;y++)
				{
					for(int x=0;x<xlMax-xlMin;x++)
					{
						for(int k=1;k<xKeys;k++)
						{
							// This pass must follow the grid pass, because it reads the grid
							// values at legIndex and legIndex+xKeys.
							int legIndex=x*xKeys+y*yKeys*arrayLength;
						
							int legIndexInterpolated=x*xKeys+k+y*yKeys*arrayLength;
							// With xKeys 4 and k 1, the point lies a quarter of the way to the
							// next column.
							double ratio=k/(double)xKeys;

							legLat[legIndexInterpolated]=(int)((data.latitudes[x+xlMin]+ratio*(data.latitudes[x+xlMin+1]-data.latitudes[x+xlMin]))*1E6);
							legLon[legIndexInterpolated]=(int)((data.longitudes[y+ylMin])*1E6);
							
							if(legLat[legIndexInterpolated]/1E6+latKey>=host.overlay.bounds.west&&legLat[legIndexInterpolated]/1E6-latKey<=host.overlay.bounds.east)
							{
								legU[legIndexInterpolated]=(int)(legU[legIndex]+ratio*(legU[legIndex+xKeys]-legU[legIndex]));
								legV[legIndexInterpolated]=(int)(legV[legIndex]+ratio*(legV[legIndex+xKeys]-legV[legIndex]));
							}

							legValid[legIndexInterpolated]=legLat[legIndexInterpolated]/1E6+latKey>=host.overlay.bounds.west&&legLat[legIndexInterpolated]/1E6-latKey<=host.overlay.bounds.east&&data.longitudes[y+ylMin]+lonKey>=host.overlay.bounds.south&&data.longitudes[y+ylMin]-lonKey<=host.overlay.bounds.north;
						}
					}
				}
				
				//interpolate between the rows
				for(int y=0;y<ylMax-ylMin;y++)
				{
					for(int x=0;x<xlMax-xlMin+1;x++)
					{
						for(int k=1;k<yKeys;k++)
						{
							// Covers every slot of the row, including those filled by the row
							// pass, but only the grid slot in the last column, which has no slots
							// after it.
							for(int t=0;t<(x<xlMax-xlMin?xKeys:1);t++){
							
							int legIndex=x*xKeys+t+y*yKeys*arrayLength,
									legIndexInterpolated=x*xKeys+t+(k+y*yKeys)*arrayLength;
							double ratio=k/(double)yKeys;
							
							
							legLat[legIndexInterpolated]=legLat[legIndex];
							
							legLon[legIndexInterpolated]=(int)((data.longitudes[y+ylMin]+ratio*(data.longitudes[y+ylMin+1]-data.longitudes[y+ylMin]))*1E6);
							
							
							if(legLat[legIndexInterpolated]/1E6+latKey>=host.overlay.bounds.west&&legLat[legIndexInterpolated]/1E6-latKey<=host.overlay.bounds.east&&legLon[legIndexInterpolated]/1E6+lonKey>=host.overlay.bounds.south&&legLon[legIndexInterpolated]/1E6-lonKey<=host.overlay.bounds.north)
							{
								
								// Reads the slot yKeys rows below, which the two earlier passes
								// have already filled.
								legU[legIndexInterpolated]=(int)(legU[legIndex]+ratio*(legU[legIndex+yKeys*arrayLength]-legU[legIndex]));
								legV[legIndexInterpolated]=(int)(legV[legIndex]+ratio*(legV[legIndex+yKeys*arrayLength]-legV[legIndex]));
							}
							legValid[legIndexInterpolated]=legLat[legIndexInterpolated]/1E6+latKey>=host.overlay.bounds.west&&legLat[legIndexInterpolated]/1E6-latKey<=host.overlay.bounds.east&&legLon[legIndexInterpolated]/1E6+lonKey>=host.overlay.bounds.south&&legLon[legIndexInterpolated]/1E6-lonKey<=host.overlay.bounds.north;
							}
						}
					}
				}

			}
			else
				fullSubdiv=true;//no grid points lie within the visible range
		}
		if(!fullSubdiv)
		{
			int[] coordinates=findVisibleIndices(zoomX, zoomY);
			
			legLat=new int[coordinates.length];
			legLon=new int[coordinates.length];
			legU=new int[coordinates.length];
			legV=new int[coordinates.length];
			legValid=new boolean[coordinates.length];
			
			for(int s=0;s<coordinates.length;s++)
			{
				int index=coordinates[s];
				if(data.isValidIndex(index))
				{
					// Column is index modulo columnCount and row is index divided by it: index 23
					// with 10 columns is column 3, row 2.
					legLat[s]=(int)(data.latitudes[index%data.columnCount]*1E6);
					legLon[s]=(int)(data.longitudes[index/data.columnCount]*1E6);
					legU[s]=(int)(1E6f*data.getValue(MeteoDataSource.Parameter.WindXComp, index)*windScale);
					legV[s]=(int)(1E6f*data.getValue(MeteoDataSource.Parameter.WindYComp, index)*windScale);
					legValid[s]=true;
				}
				else
					legValid[s]=false;
			}
		}
		
		//Calculate maximum wind speed
		float maxObserved=0;
		for(int i=0;i<legValid.length;i++)
		{
			if(legValid[i])
			{
				// 1.94384 converts metres per second to knots, so maxObserved ends as the
				// strongest valid wind in knots.
				float projectedLength=(float)Math.sqrt(Math.pow(legU[i]/1E6, 2)+Math.pow(legV[i]/1E6, 2))*1.94384f;
				if(projectedLength>maxObserved)
				maxObserved=projectedLength;
			}
		}

		// Pixels per knot, chosen so the strongest wind gets a shaft baseSize pixels long:
		// baseSize 70 and a 20 knot maximum give 3.5, so a 10 knot shaft is 35 pixels.
		double maxSize=baseSize/maxObserved;
		// Set on the host only while it is still -1, so the first computed value is kept.
		if(host.referenceScale==-1)host.referenceScale=maxSize;

		if(!fullSubdiv)
		{
			// drawBarbs gates this branch here, while drawBarb checks drawBarbs and drawLabels
			// itself.
			if(drawBarbs)
			for(int i=0;i<legLat.length;i++)
			{
				if(!legValid[i])
					continue;
				Point p=host.overlay.projectToBufferPixel(new GeoPoint(legLon[i],legLat[i]));
				anchorPoint=p;
				drawArrow(legU[i]/1E6, legV[i]/1E6, p.x, p.y,maxSize);
			}
		} 
		else
		{
			for(int k=0;k<legLat.length;k++)
			{ 
				if(!legValid[k])
					continue;
				Point p=host.overlay.projectToBufferPixel(new GeoPoint(legLon[k],legLat[k]));
				anchorPoint=p;
				drawBarb(legU[k]/1E6, legV[k]/1E6, p.x, p.y,maxSize);
			}
		}

		return true;
	}
	
	/**
	 * A point of a shape in a unit space where the shaft runs from 0 to 100 along y; the draw
	 * methods scale, rotate and translate it in place.
	 */
	class ArrowPoint {
		float offsetX,offsetY;
		public ArrowPoint(float _offsetX, float _offsetY) {
			offsetX=_offsetX;
			offsetY=_offsetY;
		}

	}
	
	/**
	 * Draws an arrow with a two-line head, windKnots*maxSize pixels long, centred on (x,y) and
	 * pointing along (u,v), then, if enabled, the knot value rounded down above the point.
	 */
	void drawBarb(double u, double v, int x, int y, double maxSize)
	{
		Paint testPaint=new AntiAliasPaint();
		testPaint.setAntiAlias(true);
		testPaint.setStrokeCap(Paint.Cap.ROUND);
		double windKnots=1.94384*Math.sqrt(Math.pow(u,2)+Math.pow(v,2));

		if(drawBarbs){
			
		ArrayList<ArrowPoint> arrowPoints=new ArrayList<ArrowPoint>();
		arrowPoints.add(new ArrowPoint(0,0));//shaft
		arrowPoints.add(new ArrowPoint(0,100));
		arrowPoints.add(new ArrowPoint(0,100));
		arrowPoints.add(new ArrowPoint(-15,80));
		arrowPoints.add(new ArrowPoint(0,100));
		arrowPoints.add(new ArrowPoint(15,80));

		for(ArrowPoint p:arrowPoints)
		{
			// Makes the shaft run from -50 to 50, so the arrow is centred on the point rather than
			// starting from it.
			p.offsetY-=50;//shift to center
		}

		for(ArrowPoint p:arrowPoints)
		{
			p.offsetX=(float) (p.offsetX/100.0*(windKnots)*maxSize);
			p.offsetY=(float) (p.offsetY/100.0*(windKnots)*maxSize);
		}


		// Each point is rotated about the origin by converting it to polar form and adding this
		// angle; the unrotated head lies along +y, so it ends up along (u,v).
		double angle=Math.atan2(v, u)-Math.PI/2;//rotate at direction north=0
		for(ArrowPoint p:arrowPoints)
		{
			double pointAngle=Math.atan2(p.offsetY, p.offsetX);

			double radius=Math.sqrt(p.offsetX*p.offsetX+p.offsetY*p.offsetY);

			p.offsetX=(float) (radius*Math.cos(pointAngle+angle));
			p.offsetY=(float) (radius*Math.sin(pointAngle+angle));
		}
		
		for(ArrowPoint p:arrowPoints)
		{
			p.offsetX+=x;
			// Screen y grows downward, so y offsets are subtracted.
			p.offsetY=(y-p.offsetY);
		}
		testPaint.setColor(arrowColor);
		testPaint.setStrokeWidth(host.overlay.scaleFloat(1.5f));
		if(selected)
			testPaint.setColor(selectedColor);
		 // Points are used in pairs, one line per pair, so each list must hold an even number of
		 // points.
		 for(int index=0;index<arrowPoints.size();index+=2)
		host.overlay.canvas.drawLine(arrowPoints.get(index).offsetX,arrowPoints.get(index).offsetY
				,arrowPoints.get(index+1).offsetX,arrowPoints.get(index+1).offsetY
				, testPaint);
		}

		if(drawLabels){
			testPaint.setStrokeWidth(host.overlay.scaleFloat(0.5f));

			testPaint.setTextSize(GeoUtils.spToPixels(host.overlay.scaleInt(ForecastSources.defaultSize)));
			testPaint.setTextAlign(Paint.Align.CENTER);
			testPaint.setColor(arrowColor);
			host.overlay.rotateCanvas(x,y);
				host.overlay.canvas.drawText(String.valueOf((int)windKnots), x, y-testPaint.getTextSize(), testPaint);
			host.overlay.restoreCanvas();
		}

	}
	
	/**
	 * Draws a feathered barb with a dot at (x,y) and a shaft windKnots*maxSize pixels long that
	 * runs from (x,y) opposite to (u,v).
	 */
	void drawArrow(double u, double v, int x, int y, double maxSize)
	{
		double windKnots=1.94384*Math.sqrt(Math.pow(u,2)+Math.pow(v,2));
		{
			// Rounds the speed to 5 knot steps: 12 knots give (12+2.5)/5 = 2.9, so 2, one full
			// feather; 17 knots give 3, one full and one half feather.
			int beaufort=(int)((windKnots+2.5d)/5d);

			ArrayList<ArrowPoint> arrowPoints=new ArrayList<ArrowPoint>();
			arrowPoints.add(new ArrowPoint(0,0));//shaft
			arrowPoints.add(new ArrowPoint(0,100));

			if(beaufort!=1)
			{
				//one full feather per two steps, a half feather for an odd remainder
				int i=0;
				while(i<beaufort/2)
				{
					arrowPoints.add(new ArrowPoint(0,100-i*15));
					arrowPoints.add(new ArrowPoint(50,115-i*15));
					i++;
				}
			
				if(beaufort%2==1)
				{
					arrowPoints.add(new ArrowPoint(0,100-i*15));
					arrowPoints.add(new ArrowPoint(25,100-i*15+(int)(15*0.5)));
				}
			}
			else
			{
				// When the speed rounds to a single step, from 2.5 up to 7.5 knots, a lone half
				// feather is drawn at 85, one step in from the tip.
				arrowPoints.add(new ArrowPoint(0,85));
				arrowPoints.add(new ArrowPoint(25,85+(int)(15*0.5)));
			}

			for(ArrowPoint p:arrowPoints)
			{
				p.offsetX=(float) (p.offsetX/100.0*(windKnots)*maxSize);
				p.offsetY=(float) (p.offsetY/100.0*(windKnots)*maxSize);
			}

			// Adds a quarter turn to atan2(v,u), so the tip at +y ends up opposite to (u,v).
			double windAngle=Math.atan2(v, u)+Math.PI-Math.PI/2;//rotate at direction north=0
			for(ArrowPoint p:arrowPoints)
			{
				double pointAngle=Math.atan2(p.offsetY, p.offsetX);
				
				double radius=Math.sqrt(p.offsetX*p.offsetX+p.offsetY*p.offsetY);
				
				p.offsetX=(float) (radius*Math.cos(pointAngle+windAngle));
				p.offsetY=(float) (radius*Math.sin(pointAngle+windAngle));
			}
			
			for(ArrowPoint p:arrowPoints)
			{
				p.offsetX+=x;
				p.offsetY=(float) (y-p.offsetY);
			}
			AntiAliasPaint testPaint=new AntiAliasPaint();
			
			testPaint.setColor(arrowColor);
			testPaint.setStrokeWidth(host.overlay.scaleFloat(1.5f));
			testPaint.setStrokeCap(Paint.Cap.ROUND);
			if(selected)
				testPaint.setColor(selectedColor);
			testPaint.setAntiAlias(true);
			for(int index=0;index<arrowPoints.size();index+=2)
			host.overlay.canvas.drawLine(arrowPoints.get(index).offsetX,arrowPoints.get(index).offsetY
					,arrowPoints.get(index+1).offsetX,arrowPoints.get(index+1).offsetY
					, testPaint);
			// With zero wind all offsets collapse to (x,y), leaving only this dot and zero-length
			// lines.
			host.overlay.canvas.drawCircle(x,y, host.overlay.scaleInt(2), testPaint);
		}
	}
	
	
}
