/*
 * Parcelable area record holding an id, a name, a timestamp and a polygon geometry kept as text.
 * isPointInside parses that text into Polygon vertices and tests whether a Location's latitude and
 * longitude fall inside. writeToParcel and readFromParcel must keep the same field order: id,
 * name, geometry, timestamp.
 */
package com.ralravo.trackgps.trackgps_comun;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class PDI implements Parcelable {
	
	public static final Parcelable.Creator<PDI> CREATOR
    		= new Parcelable.Creator<PDI>() {
		
        // A null parcel yields null instead of a PDI.
        public PDI createFromParcel(Parcel in) {
        	Log.d("TGPS", "createPDIFromParcel");
			if (in == null) {
				return null;
			} else {
				return new PDI(in);
			}
        }

        public PDI[] newArray(int size) {
            return new PDI[size];
        }
    };
    
	protected long id;
	protected String name;
	protected String geometry;
	protected long timestamp;

	public long getId() {
		return id;
	}

	public void setId(long lId) {
		this.id = lId;
	}

	public String getName() {
		return name;
	}

	public void setName(String sName) {
		this.name = sName;
	}
	
	public String getGeometry() {
		return geometry;
	}

	public void setGeometry(String sGeometry) {
		this.geometry = sGeometry;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long lTimestamp) {
		this.timestamp = lTimestamp;
	}
	
	/**
	 * Geometry is space-separated "lat,lon" pairs; for example, "28.1,-15.4 28.2,-15.4 28.2,-15.3"
	 * gives three vertices. Latitude is the first coordinate of each Point, as it is for the
	 * Location point below. With the default empty geometry, Float.parseFloat throws
	 * NumberFormatException, so geometry must be set first.
	 */
	public boolean isPointInside(final Location oLocation) {		
		final Polygon.Builder oBuilder = Polygon.Builder();
		final String[] arrCoords = geometry.split(" ");
		for (String sCoord : arrCoords) {
			final String[] arrPointCoord = sCoord.split(",");
			final Point oPolygonPoint = new Point(Float.parseFloat(arrPointCoord[0]), 
												  Float.parseFloat(arrPointCoord[1]));
			oBuilder.addVertex(oPolygonPoint);
		}
		final Polygon oPolygon = oBuilder.build();
		final Point oLocationPoint = new Point((float) oLocation.getLatitude(),
											   (float) oLocation.getLongitude());
		return oPolygon.contains(oLocationPoint);
	}

	// Constructor
	public PDI() {
		this.id = 0;
		this.name = "";
		this.geometry = "";
		this.timestamp = 0;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// A null parcel leaves nothing written.
		if (parcel != null) {
			Log.d("TGPS", "PDI parcel != null");
	        parcel.writeLong(id);
	        parcel.writeString(name);
	        parcel.writeString(geometry);
	        parcel.writeLong(timestamp);
		}
	}
	
	public PDI(Parcel parcel) {
        readFromParcel(parcel);
    }
	
	/**
	 * Reads fields in the order writeToParcel writes them; changing one order without the other
	 * shifts every field.
	 */
	public void readFromParcel(Parcel parcel) {
		Log.d("TGPS", "readPDIFromParcel");
        id = parcel.readLong();
        name = parcel.readString();
        geometry = parcel.readString();
        timestamp = parcel.readLong();
    }
}
