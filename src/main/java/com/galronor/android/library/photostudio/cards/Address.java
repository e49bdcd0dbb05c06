/*
 * Holds one postal address plus an id and a last-time stamp, formats it as a single
 * comma-separated line or as several lines, estimates a delivery date from the country code, and
 * travels between components as a Parcelable. Both formatters and the ETA look the country up
 * through Countries by cc. Fields are public and unchecked, so each formatter tests the required
 * parts for null itself.
 */
package com.galronor.android.library.photostudio.cards;

import android.os.Parcel;
import android.os.Parcelable;

import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.R;

import java.util.Calendar;
import java.util.Date;

public class Address implements Parcelable
{
	static public final Address PREVIEW = new Address(0, "Jane Doe", "Floor 1 #100", "1 Example Street", "Springfield", "CA", "US", "00000", 0);

    public int id;
    public String name, name2, street, city, state, cc, zip;

    public Address(){}
    public Address(String street, String city, String state, String cc, String zip){
        this(0, null, null, street, city, state, cc, zip, 0);
    }

	Address(int id, String name, String name2, String street, String city, String state, String cc, String zip, long lasttime){
		this.id = id;
		this.name=name; this.name2=name2; this.street=street; this.city=city; this.state=state; this.cc=cc; this.zip=zip;
        this.lasttime = lasttime;
	}

    public long lasttime;

    public int getEtaDays(){
        if (cc==null)   return 0;
        return Countries.getEta(cc);
    }
    /**
     * Counts from now when since is zero or negative, adds the country's ETA days, then moves a
     * Saturday forward two days and a Sunday forward one day, keeping the time of day. Example:
     * Friday plus one day is Saturday, which is returned as Monday.
     */
    public Date getEta(long since){
        // get essential time
        if (since<=0) since = System.currentTimeMillis();
        // set eta-days in milliseconds
        long eta_ms = since+getEtaDays()*24*3600*1000;
        // get calendar for eta and adjust to workdays only
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(eta_ms);
        int k = c.get(Calendar.DAY_OF_WEEK);
        if(k==Calendar.SATURDAY) c.add(Calendar.DAY_OF_MONTH, 2);
        else if (k==Calendar.SUNDAY) c.add(Calendar.DAY_OF_MONTH, 1);
        // return adjusted date
        return c.getTime();
    }
	
	/**
	 * Returns the no-address string if name, street, city, cc or zip is null. Otherwise joins the
	 * parts with ", ", skipping name2 and state when null or empty and skipping the country when
	 * Countries.byCc returns null, with zip last.
	 */
	public String getSingleLine(){
        if (name==null || street==null || city==null || cc==null || zip==null)
            return Globals.res.getString(R.string.postcard_address_none);
        StringBuilder sb = new StringBuilder();
        sb.append(name).append(", ");
        if (name2!=null && !name2.isEmpty()) sb.append(name2).append(", ");
        sb.append(street).append(", ").append(city).append(", ");
        if (state!=null && !state.isEmpty()) sb.append(state).append(", ");
        Countries.Country c = Countries.byCc(cc);
        if (c!=null) sb.append(c.name).append(", ");
        sb.append(zip);
        return sb.toString();
	}
	
	/**
	 * Uses the same null rule as getSingleLine and puts one part per line, with zip before city on
	 * a shared line and the country name, when known, last.
	 */
	public String getMultiLine(){
        if (name==null || street==null || city==null || cc==null || zip==null)
            return Globals.res.getString(R.string.postcard_address_none);
        StringBuilder sb = new StringBuilder();
        sb.append(name).append('\n');
        if (name2!=null && !name2.isEmpty()) sb.append(name2).append('\n');
        sb.append(street).append('\n').append(zip).append(' ').append(city).append('\n');
        if (state!=null && !state.isEmpty()) sb.append(state).append('\n');
        Countries.Country c = Countries.byCc(cc);
        if (c!=null) sb.append(c.name);
        return sb.toString();
	}

	/**
	 * True only when name contains a fixed word ignoring case and cc and zip match one of two
	 * fixed pairs; the CZ postal code is accepted with or without its space.
	 */
	public boolean isZoner() {
		return (cc!=null && zip!=null && name!=null && (
				(cc.equals("US") && zip.toLowerCase().contains("94105") && name.toLowerCase().contains("zoner")) ||
				(cc.equals("CZ") && (zip.equalsIgnoreCase("60200")||zip.equalsIgnoreCase("602 00")) && name.toLowerCase().contains("zoner"))
				));
	}

    @Override
    public int describeContents(){
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flag){
        // This order must match the reads in CREATOR, which Java evaluates left to right into the
        // nine-argument constructor.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(name2);
        dest.writeString(street);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(cc);
        dest.writeString(zip);
		dest.writeLong(lasttime);
    }

    public static final Creator<Address> CREATOR = 
    new Creator<Address>()
    {
        @Override
        public Address createFromParcel(Parcel in){
			return new Address(in.readInt(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readLong());
        }
        @Override
        public Address[] newArray(int size){return new Address[size];}
    };
	
};
