/*
 * Serializable snapshot of a user stay, converted from an AcxUserStayInternal: times become whole
 * seconds, the selected and candidate AcxPlace objects become Place objects, and a validity flag
 * is computed from status and state. Identity is the stay id alone. getPrimaryPlace resolves which
 * place represents the stay, and toString uses it to print a multi-line summary.
 */
package com.ixnoria.sdk.api.datatype;

import com.ixnoria.context.api.model.AcxPlace;
import com.ixnoria.context.api.model.internal.AcxUserStayInternal;
import com.ixnoria.context.internal.TimeUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserStay implements Serializable {

	private static final long serialVersionUID = -4710445253243256520L;
	
	protected long stayId;
	protected long startTimeSeconds;			// event start timestamp
    protected long endTimeSeconds;				// event end timestamp
    
    protected long stayDuration;

    protected int latE6;
    protected int lonE6;

    protected int sourceType;

    protected int stayState;

    protected Place selectedPlace = null;						// selected from top candidate places
    protected ArrayList<Place> candidatePlaces;	// candidate places
    
    protected int stayStatus;		// stay status
    protected long lastUpdateTime;
	
	protected boolean wifiConnected;

    /**
     * Snapshot of isValid() taken at the end of conversion; isValid() itself recomputes from the
     * fields and does not read this.
     */
    protected boolean valid = true;
    
    public UserStay() {
        this.selectedPlace = null;
        this.candidatePlaces = new ArrayList<Place>();
        this.valid = true;
    }
	
	public static UserStay fromUserStay(AcxUserStayInternal userStay){
		UserStay uStay = new UserStay();
		
		uStay.stayId = userStay.getUserStay().getId();
		// Integer division truncates, e.g. 1999 ms becomes 1 s; toString multiplies back by 1000,
		// so sub-second precision is lost.
		uStay.startTimeSeconds = userStay.getUserStay().getStartTimeInUtcMillis()/1000L;
		uStay.endTimeSeconds = userStay.getUserStay().getEndTimeInUtcMillis()/1000L;

		uStay.stayDuration = userStay.getStayDuration();
        uStay.latE6 = userStay.getUserStay().getLatE6();
        uStay.lonE6 = userStay.getUserStay().getLonE6();
		
		uStay.stayState = userStay.getStayState();
		
		uStay.sourceType = userStay.getSourceType();

        AcxPlace place = userStay.getUserStay().getSelectedPlace();
        List<AcxPlace> topCandidatePlaceList = userStay.getUserStay().getTopCandidatePlaceList();

		// When no place was selected, the first top candidate stands in, so selectedPlace ends up
		// null only if the candidate list is also null or empty.
		if(place == null && topCandidatePlaceList != null && !topCandidatePlaceList.isEmpty()){
			place = topCandidatePlaceList.get(0);
		}

        if(place != null) {
            uStay.selectedPlace = Place.fromAcxPlace(place);
        }else{
            uStay.selectedPlace = null;
        }

        // A fresh list is built each time; a null candidate list yields an empty one, never null.
        uStay.candidatePlaces = new ArrayList<Place>();
        if (topCandidatePlaceList != null) {
            for (AcxPlace poi : userStay.getUserStay().getTopCandidatePlaceList()) {
                uStay.candidatePlaces.add(Place.fromAcxPlace(poi));
            }
        }


        uStay.stayStatus = userStay.getStayStatus();
		uStay.lastUpdateTime = userStay.getLastUpdateTime();

        // Must run after stayStatus and stayState are set, since isValid reads both; moving it
        // earlier would compute from zeros.
        uStay.valid = uStay.isValid();

		uStay.wifiConnected = userStay.isWifiConnected();
		
		return uStay;
	}   
    
    @Override
	public int hashCode() {
		final int prime = 31;
        int result = 1;
        // Folds the 64-bit stay id the same way as Place, keeping the hash consistent with equals,
        // which compares only stayId.
        result = prime * result + (int) (stayId ^ (stayId >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UserStay other = (UserStay) obj;
		
		if (stayId != other.stayId)
			return false;

		return true;
	}
	
	public String toString(){
		StringBuilder sb = new StringBuilder();

		// The primary place; a stay with no selected place and no candidates prints null.
		final Place place = getPrimaryPlace();
		sb.append(place != null ? place.getName() : null).append("\n");
        sb.append(place != null ? place.getAddress() : null).append("\n");

		sb.append(TimeUtil.formatTime(startTimeSeconds * 1000L)).append(" - ")
				.append(TimeUtil.formatTime(endTimeSeconds * 1000L)).append("\n");
		sb.append("(").append(latE6).append(",").append(lonE6).append(")\n");
        sb.append("[SID=" + stayId + "|PID="
                + (place != null ? place.placeId : null) + "|WIFI=" + wifiConnected + "]").append("\n");
		
		return sb.toString();
	}
	
    /**
     * Get the place that is believed to be the most likely location of the stay.
     *
     */   
    public Place getPrimaryPlace() {        
        // For stays built by fromUserStay, selectedPlace already holds the first candidate when
        // none was selected, so the second branch adds nothing there.
        if (selectedPlace != null) {
            return selectedPlace;
        } else if (candidatePlaces != null && candidatePlaces.size()>0) {
            return candidatePlaces.get(0);
        } else {
            return null;
        }
    }

    public boolean isValid() {
        // True when stayStatus is 1, or when stayState lies in 1..3; e.g. status 0 with state 2 is
        // valid, status 0 with state 4 is not.
        return stayStatus == 1 || (stayState >= 1 && stayState <= 3);
    }

	public long getStayId() {
		return stayId;
	}

	public long getStartTimeSeconds() {
		return startTimeSeconds;
	}

	public int getLatE6() {
		return latE6;
	}

	public int getLonE6() {
		return lonE6;
	}
}
