/*
 * Holds the parsed reply to the price request. It is a result list whose items carry product info
 * and a list of model groups; each group lists companies, each with its offers as ProsData.
 * ComPriceProductActivity reads only the first result.
 */
package jy.DangMaLa.news;

import java.util.ArrayList;

public class ComPriceProductDoc {
    public ComPriceProductResult result;

    public static final class ComPriceProductResult extends ArrayList<ComPriceProduct> {
    }

    public static final class ComPriceProduct {
        public ComPriceProductData data;

        public static final class ComPriceProductData {
            public ProInfo proInfo;
            public PriceDataResult priceData;

            public static final class PriceDataResult extends ArrayList<PriceData> {
            }

            public static final class PriceData {
                public String model;
                public DataResult data;

                public static final class DataResult extends ArrayList<Data> {
                }

                public static final class Data {
                    public String company;
                    public ArrayList<ProsData> pros;
                }
            }
        }
    }
}
