/*
 * Response shape for the carousel request, where only the first element of result is read and its
 * data list holds the Carousel entries.
 */
package jy.DangMaLa.home.bean;

import java.util.ArrayList;
import java.util.List;

public class CarouselDoc {

    public CarouselList result;

    public static class CarouselList extends ArrayList<CarouselData> {}

    public static class CarouselData {
        public List<Carousel> data;
    }
}
