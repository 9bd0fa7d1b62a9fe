/*
 * Holds one survey distance label and how many readings it has.
 */
package beacon;

public class SurveyPoint {
    private int count = 0;
    private String distance;

    public SurveyPoint(String distance) {
        this.distance = distance;
    }

    public SurveyPoint(String distance, int count) {
        this.distance = distance;
        this.count = count;
    }

    public int getCount() {
        return count;
    }


    public String getDistance() {
        return distance;
    }

    /**
     * Any nonzero count, negative included, counts as completed. The one-argument constructor
     * leaves the count at 0, which is incomplete.
     */
    public boolean isCompleted() {
        if (count == 0) {
            return false;
        }
        else {
            return true;
        }

    }
}
