package waterway;

/**
 * Contact profile of an authority that manages structures: its name and kind, address, phone,
 * fax, e-mail and website. WaterwayNetwork keeps the profiles; ManagedArea reads them.
 */
public class AreaInfo {
	public final String name;
	public final ManagedArea.ManagedAreaOwner owner;
	public final String areaName;
	public final String areaNotes;
	public final String areaCode;
	public final String areaPhone;
	public final String areaFax;
	public final String areaEmail;
	public final String areaWebsite;
	public final String areaStreet;
	public final String areaCity;

	/**
	 * The argument order differs from the field order, and owner is eighth. The other ten
	 * arguments are all String, so swapped arguments still compile and silently land in the wrong
	 * field.
	 */
	public AreaInfo(String name, String areaName, String notes, String code, String phone, String fax,
			String email, ManagedArea.ManagedAreaOwner owner, String website, String street, String city) {
		this.name = name;
		this.areaName = areaName;
		this.areaNotes = notes;
		this.areaCode = code;
		this.areaPhone = phone;
		this.areaFax = fax;
		this.areaEmail = email;
		this.owner = owner;
		this.areaWebsite = website;
		this.areaStreet = street;
		this.areaCity = city;
	}
}
