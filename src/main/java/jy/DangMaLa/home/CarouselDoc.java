/*
 * Response shape for the focus-image request: a list of entries, each carrying a list of carousel
 * items in its data field.
 */
package jy.DangMaLa.home;

import java.util.ArrayList;
import java.util.List;

public class CarouselDoc {
    public CarouselList result;
    public static class CarouselList extends ArrayList<CarouselData>{}
    public static class CarouselData {
        public List<Carousel> data;
    }
}
