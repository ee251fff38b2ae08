/*
 * Extends StructureInfo with details of the body managing an area: its own short name, call sign,
 * priority, contact, fallback name, website, label flag and remarks, plus a shared AreaInfo
 * record. The getArea methods and getOwnerType read directly from that record's fields, so they
 * need a non-null AreaInfo, and describeLabel builds label text from the inherited description.
 */
package waterway;

import java.util.UUID;
import app.core.Vec3;
import app.routing.DisplaySettings;
import app.util.CancelFlag;

/**
 * A ManagedArea is a part of a fairway that is managed by a specific authority.
 *
 */
public class ManagedArea extends StructureInfo
{

    private final String shortName;
    private final AreaInfo authority;
    private final String callSign;
    private final int priority;
    private final String contact;
    private final String fallbackName;
    private final String website;
    private final boolean showLabel;
    private final String remarks;

    /**
     * The first ten arguments go unchanged to StructureInfo; areaInfo is kept by reference as
     * authority.
     */
    public ManagedArea(WaterwayNetwork network, UUID uuid, int nextLabelId, StructureKind kind, String name, String description, Vec3 point, Fairway track, double distance, boolean isDeleting, AreaInfo areaInfo, String shortName, String callSign, int priority, String contact, String fallbackName,
                       String website, boolean showLabel, String remarks)
    {
        super(network, uuid, nextLabelId, kind, name, description, point, track, distance,isDeleting);
        this.shortName = shortName;
        this.authority = areaInfo;
        this.callSign = callSign;
        this.priority = priority;
        this.contact = contact;
        this.fallbackName = fallbackName;
        this.website = website;
        this.showLabel = showLabel;
        this.remarks = remarks;
    }

    public String getShortName()
    {
        return shortName;
    }

    public String getCallSign()
    {
        return callSign;
    }

    /**
     * Kinds of managing body; getOwnerType returns the value stored in the AreaInfo record.
     */
    public enum ManagedAreaOwner
    {
        UNKNOWN, NL_MINISTRYOFDEFENCE, NL_DGSM, NL_RVOB, ENERGYTRANSPORT, NL_MUNICIPALITY, FOREIGNMUNICIPALITY, MUNICIPALPORTADMINISTRATION, PORTADMINISTRATION, HOOGHEEMRAADSCHAP, HEEMRAADSCHAP, PORTAUTHORITY, NL_MINISTRYOFAGRICULTURE, NL_NS, PRIVATE, PROVINCE, BE_HETRIJK, RECREATION, NL_RIJKSWATERSTAAT, DE_WASSERUNDSCHIFFFAHRTSAMT, WATERSCHAP, FR_VNFDT
    }

    /**
     * Returns the trimmed description, or the fallback name as stored when the trimmed text is
     * empty, and marks relevant true in every case.
     */
    public String describeLabel(float lineWidth, DisplaySettings status, CancelFlag relevant)
    {
        relevant.setValue(true);
        String desc = this.getDescription().trim();
        if (desc.length() == 0)
        {
            desc = this.getFallbackName();
        }
        return desc;
    }

    public String getAreaName()
    {
        return authority.areaName;
    }

    public String getAreaPhone()
    {
        return authority.areaPhone;
    }

    public String getAreaFax()
    {
        return authority.areaFax;
    }

    public String getAreaEmail()
    {
        return authority.areaEmail;
    }

    public String getAreaWebsite()
    {
        return authority.areaWebsite;
    }

    public String getAreaStreet()
    {
        return authority.areaStreet;
    }

    public String getAreaCity()
    {
        return authority.areaCity;
    }

    public ManagedAreaOwner getOwnerType()
    {
        return authority.owner;
    }

    public String getAreaNotes()
    {
        return authority.areaNotes;
    }

    public String getAreaCode()
    {
        return authority.areaCode;
    }

    public int getPriority()
    {
        return priority;
    }

    public String getContact()
    {
        return contact;
    }

    public String getFallbackName()
    {
        return fallbackName;
    }

    public String getWebsite()
    {
        return website;
    }

    public String getRemarks()
    {
        return remarks;
    }

}
