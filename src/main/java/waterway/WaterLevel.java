/*
 * A mutable water level record: level value, level type, clearance and NAP mode. LevelChecks reads
 * levelType and napMode to choose whether level, clearance or a difference involving them sets the
 * height limit.
 */
package waterway;

public class WaterLevel {
    public float level;                    // water level
    public LevelType levelType;               // type of the level
    public float clearance;
    public NapMode napMode;

    public WaterLevel(float level, LevelType levelType, float clearance, NapMode napMode) {
        this.level = level;
        this.levelType = levelType;
        this.clearance = clearance;
        this.napMode = napMode;
    }

    public enum LevelType {
        UNKNOWN, BOEZEMLEVEL, MEANWATERLEVEL, CANALLEVEL, LAKELEVEL, NAP, POLDERLEVEL, WEIRLEVEL, HSWLEVEL
    }

    public enum NapMode {
        UNKNOWN, NAPDEFAULT, NAPWATERLEVEL, CLEARANCE
    }

}
