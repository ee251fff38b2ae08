/*
 * Plain record of one chart revision: a title and three dates. The constructor runs reset, which
 * sets the title to empty and all three dates to null.
 */
package app.map;

import java.util.Date;

/**
 * Revision metadata for a chart: title, start date, end date and update date.
 */
public class ChartRevision
{
	private String title;

	/**
	 * The three dates are package-visible and null after reset, so readers must handle null.
	 */
	Date startDate;

	Date endDate;

	Date updateDate;

	ChartRevision()
	{
		reset();
	}

	public void reset()
	{
		title = "";
		startDate = null;
		endDate = null;
		updateDate = null;
	}

	public String getTitle() {
		return title;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public Date getUpdateDate() {
		return updateDate;
	}

	public void setTitle(String value)
	{
		title = value;
	}

	public void setStartDate(Date value)
	{
		startDate = value;
	}

	public void setEndDate(Date value)
	{
		endDate = value;
	}

	public void setUpdateDate(Date value)
	{
		updateDate = value;
	}
}
