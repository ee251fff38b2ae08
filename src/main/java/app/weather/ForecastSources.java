/*
 * Maps layer labels to the source that feeds them, the layer class that draws them, the options
 * set for them and their titles. A label is either the decimal text of a view id from labelIds, or
 * a dashed string split at its last dash into a source part and a class part. getSourceNameFromId
 * and getLayerClassName turn a label into a source id and a fully qualified class name.
 * createLayerArgs, createLayer and createDataSource then build a Bundle, a Layer or a
 * MeteoDataSource from those strings. Source constant names serve as the source id strings, and
 * any id that is not a constant name counts as external in createLayerArgs.
 */
package app.weather;

import android.content.res.Resources;
import android.os.Bundle;
import app.chartupdate.ResourceIds;
import app.chartupdate.ViewIds;
import app.overlay.MapContext;

public class ForecastSources {
	public static int defaultSize = 12;
	/**
	 * Holds every label id that findLabelId can match; a label outside this list gives 0 there and
	 * is then split at its dash instead. Each entry here has its own branch in getLayerClassName
	 * and getSourceById.
	 */
	public final static int[] labelIds = { ViewIds.ugribWindSpeed, ViewIds.noaaWindSpeed, ViewIds.yrnoNeWindSpeed, ViewIds.yrnoCeWindSpeed, ViewIds.ugribPrecipitation, ViewIds.noaaPrecipitation, ViewIds.yrnoNePrecipitation, ViewIds.yrnoCePrecipitation, ViewIds.noaaValues, ViewIds.yrnoNeValues, ViewIds.yrnoCeValues, ViewIds.ugribWindVector, ViewIds.ugribTemperature, ViewIds.noaaWindVector, ViewIds.noaaTemperature, ViewIds.yrnoNeWindVector, ViewIds.yrnoNeTemperature, ViewIds.yrnoCeWindVector, ViewIds.yrnoCeTemperature,
			ViewIds.bshBs, ViewIds.bshGbi, ViewIds.bshNs, ViewIds.bshGba, ViewIds.nltidesLevels, ViewIds.nltidesCurrents, ViewIds.kustfijnVelocityArrows, ViewIds.kustfijnWaterLevel, ViewIds.kustfijnIso, ViewIds.harmonieWindVector, ViewIds.harmonieTemperature, ViewIds.harmoniePrecipitation, ViewIds.harmonieValues, ViewIds.noaaWaves,
			ViewIds.rwsWavesNs, ViewIds.rwsWavesYm, ViewIds.rwsWavesMm, ViewIds.rwsWavesVrm };
	/**
	 * Holds seven of the Source constants in this fixed order; the bsh, nltides, rws and several
	 * other constants are not included.
	 */
	public static Source[] sources = { Source.ugrib, Source.noaa, Source.yrno_ne, Source.yrno_ce, Source.kustfijn, Source.harmonie, Source.noaawaves };
	public static int[] defaultLabelIds = new int[] { ViewIds.sourceUgrib };

	/**
	 * Both nltides constants share one label id. Constants without a case here, such as the bsh
	 * and rws ones, knmi and imported, fall through to -1, and a null source throws
	 * NullPointerException from the enum switch.
	 */
	public static int getSourceLabelId(Source source) {
		switch (source) {
		case ugrib:
			return ViewIds.sourceUgrib;
		case noaa:
			return ViewIds.sourceNoaa;
		case yrno_ne:
			return ViewIds.sourceYrnoNe;
		case yrno_ce:
			return ViewIds.sourceYrnoCe;
		case nltides_levels:
		case nltides_currents:
			return ViewIds.sourceNltides;
		case kustfijn:
			return ViewIds.sourceKustfijn;
		case harmonie:
			return ViewIds.sourceHarmonie;
		case noaawaves:
			return ViewIds.sourceNoaaWaves;
		}
		return -1;
	}

	/**
	 * Scans labelIds in order and returns the first id whose decimal text equals layerLabel, or 0
	 * when none does; a dashed label such as "src-Name" never matches and gives 0. layerLabel must
	 * not be null, since equals is called on it.
	 */
	public static int findLabelId(String layerLabel) {
		int id = 0;
		for (int labelId : labelIds) {
			if (layerLabel.equals(labelId + "")) {
				id = labelId;
				break;
			}
		}
		return id;
	}

	public static String getLayerClassName(String labelId) {

		int id = findLabelId(labelId);
		// For a label that is not a listed id, the text after the last dash is taken, so
		// "my-src-Name" gives "Name"; a label with no dash, including an unlisted number, gives
		// "".
		if (id == 0) {
			int idx = labelId.lastIndexOf('-');
			return idx != -1 ? labelId.substring(idx + 1) : "";
		}
		// Several sources share one layer class. The value returned is the fully qualified name
		// from Class.getName, which createLayer and createLayerArgs compare against, so both must
		// stay in step with these branches.
		if (id == ViewIds.ugribWindVector)
			return WindVectorLayer.class.getName();
		if (id == ViewIds.ugribPrecipitation)
			return PrecipitationLayer.class.getName();
		if (id == ViewIds.ugribTemperature)
			return TemperatureLayer.class.getName();
		if (id == ViewIds.ugribWindSpeed)
			return WindSpeedLayer.class.getName();

		if (id == ViewIds.noaaWindVector)
			return WindVectorLayer.class.getName();
		if (id == ViewIds.noaaPrecipitation)
			return PrecipitationLayer.class.getName();
		if (id == ViewIds.noaaTemperature)
			return TemperatureLayer.class.getName();
		if (id == ViewIds.noaaValues)
			return TemperatureLayer2.class.getName();
		if (id == ViewIds.noaaWindSpeed)
			return WindSpeedLayer.class.getName();

		if (id == ViewIds.yrnoNeWindVector)
			return WindVectorLayer.class.getName();
		if (id == ViewIds.yrnoNePrecipitation)
			return PrecipitationLayer.class.getName();
		if (id == ViewIds.yrnoNeTemperature)
			return TemperatureLayer.class.getName();
		if (id == ViewIds.yrnoNeValues)
			return TemperatureLayer2.class.getName();
		if (id == ViewIds.yrnoNeWindSpeed)
			return WindSpeedLayer.class.getName();

		if (id == ViewIds.yrnoCeWindVector)
			return WindVectorLayer.class.getName();
		if (id == ViewIds.yrnoCePrecipitation)
			return PrecipitationLayer.class.getName();
		if (id == ViewIds.yrnoCeTemperature)
			return TemperatureLayer.class.getName();
		if (id == ViewIds.yrnoCeValues)
			return TemperatureLayer2.class.getName();
		if (id == ViewIds.yrnoCeWindSpeed)
			return WindSpeedLayer.class.getName();

		// All four bsh labels are drawn by the same class; getSourceById tells them apart by
		// source.
		if (id == ViewIds.bshBs || id == ViewIds.bshGbi || id == ViewIds.bshNs || id == ViewIds.bshGba)
			return CurrentLayer.class.getName();
		if (id == ViewIds.nltidesLevels)
			return WindBarbLayer.class.getName();
		if (id == ViewIds.nltidesCurrents)
			return CurrentsLayer.class.getName();

		if (id == ViewIds.kustfijnVelocityArrows)
			return VelocityArrowLayer.class.getName();
		if (id == ViewIds.kustfijnWaterLevel)
			return RectangularWaterLevelLayer.class.getName();
		if (id == ViewIds.kustfijnIso)
			return CurvedGridIsoLayer.class.getName();

		if (id == ViewIds.harmonieWindVector)
			return WindVectorLayer.class.getName();
		if (id == ViewIds.harmoniePrecipitation)
			return PrecipitationLayer.class.getName();
		if (id == ViewIds.harmonieTemperature)
			return TemperatureLayer.class.getName();
		if (id == ViewIds.harmonieValues)
			return TemperatureLayer2.class.getName();

		if (id == ViewIds.noaaWaves)
			return WaveLayer.class.getName();

		if (id == ViewIds.rwsWavesNs || id == ViewIds.rwsWavesYm || id == ViewIds.rwsWavesMm || id == ViewIds.rwsWavesVrm)
			return WaveLayer.class.getName();
		return "";
	}

	/**
	 * Builds the Bundle of options for one layer: the label itself, a title, and boolean flags
	 * chosen by the layer class. Flags that are not set stay absent, which Bundle.getBoolean reads
	 * as false. WindSpeedLayer and unrecognized class names get no flags at all.
	 */
	public static Bundle createLayerArgs(Resources res, String layerLabel, String settings) {
		Bundle args = new Bundle();
		String sourceId = getSourceNameFromId(layerLabel);
		args.putString("layerLabel", layerLabel);
		// The title joins the source title and the fully qualified class name, as in "<source
		// title> - app.weather.WaveLayer".
		args.putString("title", getSourceTitle(res, sourceId) + " - " + getLayerClassName(layerLabel));

		String layerClass = getLayerClassName(layerLabel);
		if (layerClass.equals(WindVectorLayer.class.getName())) {
			args.putBoolean("showIntensity", true);
			args.putBoolean("showSymbols", true);
			args.putBoolean("showNumbers", true);
			args.putBoolean("color", true);
			args.putBoolean("level", true);
			args.putBoolean("levelFactor", true);
			args.putBoolean("updateButton", true);
		} else if (layerClass.equals(PrecipitationLayer.class.getName())) {
			args.putBoolean("level", true);
			args.putBoolean("updateButton", true);
		} else if (layerClass.equals(TemperatureLayer.class.getName())) {
			args.putBoolean("color", true);
			args.putBoolean("level", true);
			args.putBoolean("updateButton", true);
		} else if (layerClass.equals(TemperatureLayer2.class.getName())) {
			args.putBoolean("showNumbers", true);
			args.putBoolean("updateButton", true);
		} else if (layerClass.equals(WindSpeedLayer.class.getName())) {
		} else if (layerClass.equals(CurrentLayer.class.getName())) {
			args.putBoolean("showIntensity", true);
			args.putBoolean("showSymbols", true);
			args.putBoolean("showNumbers", true);
			args.putBoolean("color", true);
			args.putBoolean("updateButton", true);
		} else if (layerClass.equals(WindBarbLayer.class.getName())) {
			args.putBoolean("color", true);
		} else if (layerClass.equals(CurrentsLayer.class.getName())) {
			args.putBoolean("showNumbers", true);
			args.putBoolean("color", true);
		} else if (layerClass.equals(VelocityArrowLayer.class.getName())) {
			args.putBoolean("showNumbers", true);
			args.putBoolean("color", true);
			args.putBoolean("updateButton", true);
		} else if (layerClass.equals(RectangularWaterLevelLayer.class.getName())) {
			args.putBoolean("showNumbers", true);
			args.putBoolean("color", true);
			args.putBoolean("updateButton", true);
		} else if (layerClass.equals(CurvedGridIsoLayer.class.getName())) {
			args.putBoolean("showNumbers", true);
			args.putBoolean("color", true);
			args.putBoolean("updateButton", true);
		} else if (layerClass.equals(WaveLayer.class.getName())) {
			args.putBoolean("color", true);
			args.putBoolean("showSymbols", true);
			args.putBoolean("showNumbers", true);
			args.putBoolean("updateButton", true);
		}

		// A source id that matches no Source constant name counts as external. Examples are the
		// prefix of a dashed label or the "" returned for an unknown numeric label. For such an id
		// the update button is switched off, even if a branch above turned it on.
		boolean external = true;
		for (Source s : Source.values())
			if (s.name().equals(sourceId))
				external = false;
		if (external)
			args.putBoolean("updateButton", false);
		return args;
	}

	/**
	 * Instantiates the class named by getLayerClassName and passes the label and data source on. A
	 * dashed label whose suffix is one of these fully qualified names, such as
	 * "src-app.weather.WaveLayer", also yields that class. Any other name, including "", returns
	 * null.
	 */
	public static Layer createLayer(MapContext host, String layerLabel, MeteoDataSource dataSource) {
		String className = getLayerClassName(layerLabel);
		if (className.equals(WindVectorLayer.class.getName()))
			return new WindVectorLayer(host, layerLabel, dataSource);
		if (className.equals(PrecipitationLayer.class.getName()))
			return new PrecipitationLayer(host, layerLabel, dataSource);
		if (className.equals(TemperatureLayer.class.getName()))
			return new TemperatureLayer(host, layerLabel, dataSource);
		if (className.equals(TemperatureLayer2.class.getName()))
			return new TemperatureLayer2(host, layerLabel, dataSource);
		if (className.equals(WindSpeedLayer.class.getName()))
			return new WindSpeedLayer(host, layerLabel, dataSource);
		if (className.equals(CurrentLayer.class.getName()))
			return new CurrentLayer(host, layerLabel, dataSource);
		if (className.equals(CurrentsLayer.class.getName()))
			return new CurrentsLayer(host, layerLabel, dataSource);
		if (className.equals(WindBarbLayer.class.getName()))
			return new WindBarbLayer(host, layerLabel, dataSource);
		if (className.equals(VelocityArrowLayer.class.getName()))
			return new VelocityArrowLayer(host, layerLabel, dataSource);
		if (className.equals(RectangularWaterLevelLayer.class.getName()))
			return new RectangularWaterLevelLayer(host, layerLabel, dataSource);
		if (className.equals(CurvedGridIsoLayer.class.getName()))
			return new CurvedGridIsoLayer(host, layerLabel, dataSource);
		if (className.equals(WaveLayer.class.getName()))
			return new WaveLayer(host, layerLabel, dataSource);

		return null;
	}

	/**
	 * Maps a source id string to a newly built data source; each call creates a fresh instance.
	 * Only a null id returns null. Any other string without a branch, including "", dashed-label
	 * prefixes and the constants knmi, imported, kustfijn_astro, bsh_exp_gb and bsh_exp_wb,
	 * becomes an ImportedSource.
	 */
	public static MeteoDataSource createDataSource(String sourceId) {
		if (sourceId != null) {
			if (sourceId.equals(Source.ugrib.name()))
				return new UgribWeatherSource();
			else if (sourceId.equals(Source.noaa.name()))
				return new NoaaWeatherLayer();
			else if (sourceId.equals(Source.yrno_ne.name()))
				return new WaterLevel("yrno_ne");
			else if (sourceId.equals(Source.yrno_ce.name()))
				return new WaterLevel("yrno_ce");
			else if (sourceId.equals(Source.bsh_ns.name()))
				return new BshForecast(38);
			else if (sourceId.equals(Source.bsh_gbi.name()))
				return new BshForecast(39);
			else if (sourceId.equals(Source.bsh_bs.name()))
				return new BshForecast(43);
			else if (sourceId.equals(Source.bsh_gba.name()))
				return new BshForecast(44);
			else if (sourceId.equals(Source.nltides_levels.name()))
				return new GridLoadTask();
			else if (sourceId.equals(Source.nltides_currents.name()))
				return new LoadTask();
			else if (sourceId.equals(Source.kustfijn.name()))
				return new KustFijnLayer();
			else if (sourceId.equals(Source.harmonie.name()))
				return new HarmonieForecast();
			else if (sourceId.equals(Source.noaawaves.name()))
				return new NoaaWavesLayer();
			else if (sourceId.equals(Source.rwswaves_ns.name()))
				return new WaveModelSource(Source.rwswaves_ns);
			else if (sourceId.equals(Source.rwswaves_ym.name()))
				return new WaveModelSource(Source.rwswaves_ym);
			else if (sourceId.equals(Source.rwswaves_mm.name()))
				return new WaveModelSource(Source.rwswaves_mm);
			else if (sourceId.equals(Source.rwswaves_vrm.name()))
				return new WaveModelSource(Source.rwswaves_vrm);
			else
				return new ImportedSource(sourceId);
		}
		return null;
	}

	/**
	 * Builds a new data source for the id and starts its load, skipping both nltides ids.
	 * createDataSource returns an object for every non-null id, so load always has a receiver. A
	 * null id throws at the first equals.
	 */
	public static void refreshSource(String sourceId) {
		if (!sourceId.equals(Source.nltides_levels.name()) && !sourceId.equals(Source.nltides_currents.name()))
			createDataSource(sourceId).load();
	}

	/**
	 * Maps a label view id back to its Source by testing it against each source's group of label
	 * ids. Any other id returns null.
	 */
	public static Source getSourceById(int id) {
		if (id == ViewIds.ugribWindVector || id == ViewIds.ugribPrecipitation || id == ViewIds.ugribTemperature || id == ViewIds.ugribWindSpeed)
			return Source.ugrib;
		if (id == ViewIds.noaaWindVector || id == ViewIds.noaaPrecipitation || id == ViewIds.noaaTemperature || id == ViewIds.noaaWindSpeed || id == ViewIds.noaaValues)
			return Source.noaa;
		if (id == ViewIds.yrnoNeWindVector || id == ViewIds.yrnoNePrecipitation || id == ViewIds.yrnoNeTemperature || id == ViewIds.yrnoNeValues || id == ViewIds.yrnoNeWindSpeed)
			return Source.yrno_ne;
		if (id == ViewIds.yrnoCeWindVector || id == ViewIds.yrnoCePrecipitation || id == ViewIds.yrnoCeTemperature || id == ViewIds.yrnoCeValues || id == ViewIds.yrnoCeWindSpeed)
			return Source.yrno_ce;

		if (id == ViewIds.bshBs)
			return Source.bsh_bs;
		if (id == ViewIds.bshGbi)
			return Source.bsh_gbi;
		if (id == ViewIds.bshNs)
			return Source.bsh_ns;
		if (id == ViewIds.bshGba)
			return Source.bsh_gba;
		if (id == ViewIds.nltidesLevels)
			return Source.nltides_levels;
		if (id == ViewIds.nltidesCurrents)
			return Source.nltides_currents;

		if (id == ViewIds.kustfijnVelocityArrows || id == ViewIds.kustfijnWaterLevel || id == ViewIds.kustfijnIso)
			return Source.kustfijn;
		if (id == ViewIds.harmonieWindVector || id == ViewIds.harmoniePrecipitation || id == ViewIds.harmonieTemperature || id == ViewIds.harmonieValues)
			return Source.harmonie;

		if (id == ViewIds.noaaWaves)
			return Source.noaawaves;
		if (id == ViewIds.rwsWavesNs)
			return Source.rwswaves_ns;
		if (id == ViewIds.rwsWavesYm)
			return Source.rwswaves_ym;
		if (id == ViewIds.rwsWavesMm)
			return Source.rwswaves_mm;
		if (id == ViewIds.rwsWavesVrm)
			return Source.rwswaves_vrm;
		new StringBuilder().append("getSourceEById returning null with id: ").append(id);
		return null;
	}

	/**
	 * Gives the source id for a label. A numeric label goes through getSourceById. Any other label
	 * yields its text before the last dash, so "my-src-Name" gives "my-src", and a non-numeric
	 * label with no dash gives "".
	 */
	public static String getSourceNameFromId(String id) {
		try {
			// A numeric label whose id is not known makes getSourceById return null, and then ""
			// is returned.
			Source s = getSourceById(Integer.parseInt(id));
			return s != null ? s.name() : "";
		} catch (NumberFormatException x) {
			// Splits at the same last dash as getLayerClassName, so the source part and the class
			// part of a dashed label always divide at one point.
			int idx = id.lastIndexOf('-');
			return idx > -1 ? id.substring(0, idx) : "";
		}
	}

	/**
	 * Finds the constant with a linear scan by name rather than Source.valueOf. An unknown id is
	 * therefore returned unchanged as its own title instead of throwing IllegalArgumentException.
	 */
	public static String getSourceTitle(Resources res, String sourceId) {
		Source s = null;
		for (Source src : Source.values())
			if (src.name().equals(sourceId))
				s = src;
		if (s == null)
			return sourceId;
		// Several constants share a title string: noaawaves uses the noaa title, all four bsh
		// areas use one, and the four rws areas use another.
		switch (s) {
		case ugrib:
			return res.getString(ResourceIds.ugribTitle);
		case noaa:
			return res.getString(ResourceIds.noaaTitle);
		case yrno_ne:
			return res.getString(ResourceIds.yrnoNeTitle);
		case yrno_ce:
			return res.getString(ResourceIds.yrnoCeTitle);
		case bsh_gba:
			return res.getString(ResourceIds.bshTitle);
		case bsh_gbi:
			return res.getString(ResourceIds.bshTitle);
		case bsh_bs:
			return res.getString(ResourceIds.bshTitle);
		case bsh_ns:
			return res.getString(ResourceIds.bshTitle);
		case bsh_exp_gb:
			return res.getString(ResourceIds.bshExpTitle);
		case bsh_exp_wb:
			return res.getString(ResourceIds.bshExpTitle);
		case nltides_levels:
			return res.getString(ResourceIds.nltidesTitle);
		case nltides_currents:
			return res.getString(ResourceIds.nltidesTitle);
		case kustfijn:
			return res.getString(ResourceIds.kustfijnTitle);
		case kustfijn_astro:
			return res.getString(ResourceIds.kustfijnAstroTitle);
		case harmonie:
			return res.getString(ResourceIds.harmonieTitle);
		case noaawaves:
			return res.getString(ResourceIds.noaaTitle);
		case rwswaves_ns:
			return res.getString(ResourceIds.rwsWavesTitle);
		case rwswaves_ym:
			return res.getString(ResourceIds.rwsWavesTitle);
		case rwswaves_mm:
			return res.getString(ResourceIds.rwsWavesTitle);
		case rwswaves_vrm:
			return res.getString(ResourceIds.rwsWavesTitle);
		}
		// Reached for constants that have a case nowhere in the switch, knmi and imported, which
		// get an empty title.
		return "";
	}

	/**
	 * Constant names double as source id strings. createDataSource, createLayerArgs and
	 * getSourceTitle compare ids against name(), so renaming a constant changes which ids they
	 * recognize.
	 */
	public enum Source { ugrib, noaa, yrno_ne, yrno_ce, knmi, bsh_bs, bsh_gbi, bsh_ns, bsh_gba, bsh_exp_gb, bsh_exp_wb, nltides_levels, nltides_currents, kustfijn, kustfijn_astro, imported, harmonie, noaawaves, rwswaves_ns, rwswaves_ym, rwswaves_mm, rwswaves_vrm };

}
