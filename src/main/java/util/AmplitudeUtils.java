package util;

import java.util.List;

public class AmplitudeUtils {

    public static float[] toFloatArray(List<? extends Number> values) {
        float[] array = new float[values.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = values.get(i).floatValue();
        }
        return array;
    }
}
