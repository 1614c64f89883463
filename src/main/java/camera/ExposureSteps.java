/*
 * Builds an ascending ladder of exposure times in nanoseconds between a sensor's minimum and
 * maximum, maps seek bar positions onto it, and formats times for display. populateSteps must run
 * first: it creates the list that getExposureAt reads and sets the seek bar's maximum to the last
 * index.
 */
package camera;

import android.widget.SeekBar;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class ExposureSteps{
    /**
     * Null until populateSteps runs; getExposureAt throws before then.
     */
    List<Long> exposures = null;

    /**
     * Positions past the end clamp to the last entry, the maximum; a negative pos throws.
     */
    public long getExposureAt(int pos){
        if (pos < exposures.size()){
            return exposures.get(pos);
        } else {
            return exposures.get(exposures.size() - 1);
        }
    }

    public String formatExposure(long exposure){
        NumberFormat numberFormat = new DecimalFormat("#.#");
        double dbl = exposure/1000000000.0;
        // Above 0.1 s the time prints in seconds with one decimal, e.g. 1500000000 gives "1.5s";
        // otherwise it prints a rounded reciprocal, e.g. 4000000 gives 1/0.004 = 250 and "
        // 1/250s".
        if (exposure > 100000000){
            return numberFormat.format(dbl) + "s";
        } else {
            int fraction = (int)(1.0/dbl + 0.5);
            return " 1/" + fraction + "s";
        }
    }

    // Fills the exposure steps (nanoseconds) between min and max and sizes the seek bar to them
    public int populateSteps(SeekBar seekbar, long minExposure, long maxExposure){
        exposures = new ArrayList<Long>();

        exposures.add(minExposure);

        // Candidates in ascending order: 1/10000 to 1/1000 s, then 1/900 to 1/100, 1/90 to 1/10,
        // 0.2 to 1.9 s, 2 to 19 s and 20 to 60 s in steps of 5; strict bounds keep min and max
        // from being added twice.
        for (int i = 10; i >= 1; i--) {
            long exposure = 1000000000 / (1000 * i);
            if (exposure > minExposure && exposure < maxExposure){
                exposures.add(exposure);
            }
        }

        for (int i = 9; i >= 1; i--) {
            long exposure = 1000000000 / (100 * i);
            if (exposure > minExposure && exposure < maxExposure) {
                exposures.add(exposure);
            }
        }

        for (int i = 9; i >= 1; i--) {
            long exposure = 1000000000 / (10 * i);
            if (exposure > minExposure && exposure < maxExposure){
                exposures.add(exposure);
            }
        }

        for (int i = 2; i < 20; i++){
            long exposure = 100000000L * i;
            if (exposure > minExposure && exposure < maxExposure){
                exposures.add(exposure);
            }
        }

        for (int i = 2; i < 20; i++){
            long exposure = 1000000000L * i;
            if (exposure > minExposure && exposure < maxExposure){
                exposures.add(exposure);
            }
        }

        for (int i = 20; i <= 60; i+=5){
            long exposure = 1000000000L * i;
            if (exposure > minExposure && exposure < maxExposure){
                exposures.add(exposure);
            }
        }

        exposures.add(maxExposure);

        // Example: min 1000000 and max 1000000000 give min, nine 1/x00 steps, nine 1/x0 steps, 0.2
        // to 0.9 s and max, 28 entries, so the bar runs 0 to 27.
        seekbar.setMax(exposures.size() - 1);

        return exposures.size() - 1;
    }
}
