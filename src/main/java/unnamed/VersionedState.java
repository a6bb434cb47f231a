/*
 * Holds a version and an active flag, both fixed at construction, plus a settable update time;
 * equality and hashing use only version and active.
 */
package unnamed;

import java.util.Date;

public class VersionedState
{
	private int version;
	private boolean active;
	private Date updatedAt;

	public VersionedState(int version, boolean active, Date updatedAt)
	{
		this.version = version;
		this.active = active;
		this.updatedAt = updatedAt;
	}


	public int getVersion()
	{
		return version;
	}


	public boolean isActive()
	{
		return active;
	}


	public Date getUpdatedAt()
	{
		return updatedAt;
	}


	public void setUpdatedAt(Date updatedAt)
	{
		this.updatedAt = updatedAt;
	}


	/**
	 * updatedAt is ignored, so states that differ only in time are equal, and the getClass check
	 * keeps subclass instances from equaling a VersionedState.
	 */
	@Override public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		VersionedState that = (VersionedState) o;

		if (version != that.version) return false;
		return active == that.active;
	}


	@Override public int hashCode()
	{
		// For example, version 4 with active true gives 31*4+1 = 125.
		int result = version;
		result = 31 * result + (active ? 1 : 0);
		return result;
	}
}
