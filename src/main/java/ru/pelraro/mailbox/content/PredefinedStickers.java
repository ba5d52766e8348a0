/*
 * Supplies a built-in sticker catalog from a JSON document held in a string constant. The only
 * method builds an org.json JSONObject from that text. It passes the object to a StickerLoader
 * created with the caller's AppContext, then reads the sticker list through getConfig and
 * getStickers on the loader's result. Nothing is kept between calls: every call parses the text
 * again and builds a new loader. A JSONException or RequiredFieldException on the way is swallowed
 * and the caller gets an empty list, so a broken constant shows up only as missing stickers.
 */
package ru.pelraro.mailbox.content;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailapp.AppContext;
import ru.pelraro.mailapp.RequiredFieldException;
import ru.pelraro.mailapp.StickerLoader;
import ru.pelraro.mailapp.StickerModels;

/**
 * All members are static and nothing is cached in static fields, so callers running at the same
 * time share no changeable state inside this class. The constant is made only of string literals
 * joined with +, which makes it a compile-time constant. Java copies the value of such a constant
 * into every other class that reads it, so those classes must be recompiled to see an edited
 * catalog. The same rule limits the joined text to 65535 bytes in the class file's modified UTF-8
 * encoding, and the present text is well below that.
 */
public class PredefinedStickers {

    /**
     * The top-level object holds an empty "config" object and, beside it rather than inside it, a
     * "stickers" array of eight pack objects. Each pack has a "name", a "thumbnailUrl" and its own
     * "stickers" array, and each entry of that array has one "imageUrl". In order, the packs hold:
     * pack_5 12 images, pack_1 8, pack_2 6, pack_3 7, pack_4 7, agent_95 25, agent_157 60 and
     * agent_124 24, which is 149 in all. The newlines and indentation inside the literals are
     * whitespace to the JSON parser and change nothing. JSON arrays keep their order, so packs and
     * stickers keep the order written here.
     */
    public static final String CONFIGURATION_CONTENT_WITH_STICKERS =
            "{\n" +
            " \"config\": {}, " +
            "   \"stickers\": [{\n" +
                    "                        \"name\": \"pack_5\",\n" +
                    "                        \"thumbnailUrl\": \"https://cdn.example/img/53/0D98B2.png\",\n" +
                    "                        \"stickers\": [{\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/3A/28F1C0.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/E4/6C2BE3.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/CD/EF5D42.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/18/E4B583.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/2D/FA3DF9.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/97/542B15.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/2C/F09A02.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/F4/E05999.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/B6/CD2C0B.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/DD/38F339.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/65/211FF1.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/BD/766279.png\"\n" +
                    "                        }]\n" +
                    "                }, {\n" +
                    "                        \"name\": \"pack_1\",\n" +
                    "                        \"thumbnailUrl\": \"https://cdn.example/img/77/E8540C.png\",\n" +
                    "                        \"stickers\": [{\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/CE/047730.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/EB/FC0FF0.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/09/E90EED.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/E9/928D42.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/6E/C5AF6F.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/76/5A2CDE.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/66/1304D7.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/A7/89E112.png\"\n" +
                    "                        }]\n" +
                    "                }, {\n" +
                    "                        \"name\": \"pack_2\",\n" +
                    "                        \"thumbnailUrl\": \"https://cdn.example/img/EF/AB0059.png\",\n" +
                    "                        \"stickers\": [{\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/07/A47D53.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/73/FADC52.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/A6/31727E.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/EB/682B1A.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/61/E497E1.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/4B/72F4BB.png\"\n" +
                    "                        }]\n" +
                    "                }, {\n" +
                    "                        \"name\": \"pack_3\",\n" +
                    "                        \"thumbnailUrl\": \"https://cdn.example/img/7D/5CA6E8.png\",\n" +
                    "                        \"stickers\": [{\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/43/47F56F.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/C0/583132.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/70/512113.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/A5/6683BB.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/94/9CA6EF.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/43/49CEC6.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/B7/54014D.png\"\n" +
                    "                        }]\n" +
                    "                }, {\n" +
                    "                        \"name\": \"pack_4\",\n" +
                    "                        \"thumbnailUrl\": \"https://cdn.example/img/48/8E35EB.png\",\n" +
                    "                        \"stickers\": [{\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/6A/29641D.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/67/AD7FF0.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/E4/848A1A.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/08/04DE3E.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/CA/036C64.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/1F/639666.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/BC/95BA2B.png\"\n" +
                    "                        }]\n" +
                    "                }, {\n" +
                    "                        \"name\": \"agent_95\",\n" +
                    "                        \"thumbnailUrl\": \"https://cdn.example/img/A5/DC3118.png\",\n" +
                    "                        \"stickers\": [{\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/34/B01EB5.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/06/AEBF82.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/3D/B1A777.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/C8/0DE327.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/B0/C54D69.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/5D/DA7569.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/4C/DAC879.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/22/C507F8.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/BF/34D008.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/64/774B2A.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/99/72DA6A.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/2E/94E766.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/59/D95C8E.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/1D/334E9E.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/FC/FBB100.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/F6/672034.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/67/DB852A.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/4E/43975C.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/44/BB5948.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/EE/847B01.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/90/41D6AA.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/11/A8837F.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/7A/BE6413.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/54/DB3E0C.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/63/2BAEA7.png\"\n" +
                    "                        }]\n" +
                    "                }, {\n" +
                    "                        \"name\": \"agent_157\",\n" +
                    "                        \"thumbnailUrl\": \"https://cdn.example/img/2B/6A1979.png\",\n" +
                    "                        \"stickers\": [{\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/4B/2F1FCE.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/BE/DA6C7B.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/9F/6C41A5.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/1D/98E6B9.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/FE/B9E771.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/8B/2BB7C7.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/71/21B638.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/97/942772.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/D2/F36CC8.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/F2/FD0445.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/FA/97DA9C.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/65/CC1C85.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/C7/E77D4B.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/60/E41191.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/79/B3451D.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/BF/5EE092.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/37/DA2E56.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/1F/F56CBB.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/19/A6B478.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/8C/A1A35B.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/15/968B1C.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/9B/B3682C.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/B7/E1B492.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/BF/52430C.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/38/76524C.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/F0/C62D9E.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/19/5A945B.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/70/3B4DC6.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/C2/35DAC3.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/89/D32098.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/7E/BD083E.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/D5/E6D3E0.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/95/54940C.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/18/884F88.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/17/5FA2D6.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/03/40D842.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/4D/8FCA1A.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/D3/FDDF3F.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/C5/3DC22F.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/1E/E64BB0.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/EE/8067FE.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/68/51F20F.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/D1/882735.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/32/316431.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/EA/B95D5D.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/A8/99FDDF.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/D2/9B7E0B.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/DB/984D14.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/C5/6DF9A3.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/E7/AD757B.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/A9/3DCA3E.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/BF/23633D.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/59/1CF43B.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/E3/810B7A.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/B4/CAD466.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/48/687E4B.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/B9/4A8B45.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/46/4EF001.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/4C/CD41BA.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/CB/DCE33F.png\"\n" +
                    "                        }]\n" +
                    "                }, {\n" +
                    "                        \"name\": \"agent_124\",\n" +
                    "                        \"thumbnailUrl\": \"https://cdn.example/img/84/C9F4AA.png\",\n" +
                    "                        \"stickers\": [{\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/89/5CB0C4.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/AA/98E0C2.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/90/58B491.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/0B/808D0E.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/A9/1CF1DB.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/A6/A79B57.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/79/45FE92.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/36/87B629.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/50/CD93A0.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/2B/1FD6ED.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/DD/72E75D.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/29/307A82.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/88/C73A7C.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/1B/FC7499.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/B5/620A5A.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/F8/3A9000.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/09/EE87C0.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/33/5A4927.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/D6/541580.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/94/048D0E.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/88/35A491.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/AF/417E1E.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/F0/1C7CAE.png\"\n" +
                    "                        }, {\n" +
                    "                                \"imageUrl\": \"https://cdn.example/img/20/6D8774.png\"\n" +
                    "                        }]\n" +
                    "                }]" +
            "}";


    /**
     * Returns the stickers taken from the embedded catalog, or an empty list when parsing fails.
     * The steps are: text to JSONObject, JSONObject into StickerLoader.parse, then getConfig and
     * getStickers on what parse returns. appContext is used only to build the StickerLoader, so
     * any rules for it are the loader's rules. The list returned is the object getStickers
     * produced; this method makes no copy of it. Every call pays for a full parse of the constant,
     * so a caller that needs the stickers often can keep the returned list instead of calling
     * again.
     */
    public static List<StickerModels.StickerCatalog.Sticker> getStickers(AppContext appContext) {
        // This default stays in place when a caught exception interrupts the try block. The
        // assignment at its end is the last statement there, and it runs only if the parse, the
        // loader and both getters all complete. Collections.emptyList() returns a shared immutable
        // list. A caller that tries to add to the result after a failed parse gets an
        // UnsupportedOperationException, so callers that need to change the list should copy it
        // first.
        List<StickerModels.StickerCatalog.Sticker> stickers = Collections.emptyList();
        // Only JSONException and RequiredFieldException are caught. Any other exception from the
        // JSON code, the loader or the getters reaches the caller unchanged; for example, a
        // NullPointerException if getConfig returned null. Both catch blocks are empty, so nothing
        // records which step failed. A caller cannot tell a failed parse from a catalog that
        // simply holds no stickers, because both give an empty list. A JSONException thrown inside
        // StickerLoader.parse is handled exactly like one thrown by the JSONObject constructor.
        try {
            // The JSONObject constructor parses the whole constant here and throws JSONException
            // on any syntax error. For example, deleting the comma in a "}, {" separator between
            // two stickers, or dropping one of the closing "}]", makes this line throw. The catch
            // below swallows the error and getStickers returns the empty default, so the whole
            // catalog disappears without any error. After editing the constant, checking that this
            // method returns a non-empty list catches such mistakes.
            JSONObject jsonObject = new JSONObject(CONFIGURATION_CONTENT_WITH_STICKERS);
            // A new StickerLoader is created from the caller's AppContext on every call and is not
            // kept after the method returns. It is created after the JSONObject, so a syntax error
            // in the constant leaves the method before any loader is built. Only the loader's
            // constructor and parse method are used here.
            StickerLoader loader = new StickerLoader(appContext);
            // parse turns the JSONObject into the loader's model, and getConfig and getStickers
            // are then called on that result. Their value replaces the empty default only once
            // this whole chain has finished. In the constant, the packs sit in a top-level
            // "stickers" array while "config" is an empty object. Which part of the document ends
            // up in the list from getStickers is therefore decided entirely by
            // StickerLoader.parse. If getStickers returned null, that null would be stored here
            // and returned as it is.
            stickers = loader.parse(jsonObject).getConfig().getStickers();
        } catch (JSONException ignored) {
        } catch (RequiredFieldException ignored) {
        }
        // Returns either the list produced by the chain in the try block or the immutable empty
        // default, and never a copy made in this method. If the loader's list can be changed, a
        // caller that changes it is working on the same object the loader's result handed out.
        return stickers;
    }
}
