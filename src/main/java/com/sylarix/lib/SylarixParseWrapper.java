/*
 * Bridges the game's native code to a Parse backend. It turns GameData rows into plain holder
 * objects (players, friends, aquariums, fish, decorations, nests), and it runs background queries
 * whose results return through the native callbacks declared at the end. A single lazily created
 * instance holds the signed-in network ids, the id of this device's own GameData row and the
 * pending conflict state; the row id and the conflict flag are read from and written to
 * SylarixUserDefaults. Saving goes through SaveToServer, which first looks for another row from
 * the same device while the conflict flag is set, and ResolveConflict then settles any conflict.
 * Friend lists, random players, gifts, pushes and the latest-version check each start their own
 * asynchronous query and report only from its callback.
 */
package com.sylarix.lib;

import android.util.Log;

import com.parse.CountCallback;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.openudid.android.OpenUDID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton holding the holder types, the JSON and row parsers, and every Parse query the game
 * uses; results leave only through the private native methods.
 */
class SylarixParseWrapper {
    /**
     * One key/value pair from the player's "v" object; both parts are strings because the parser
     * reads every value with getString.
     */
    public static class VariablesMap {
        public String key = "";
        public String value = "";
    }

    /**
     * Nest slot read from the "nst" array. The parser fills only ID, fishType, progress and time,
     * so tutorial, needFall and fromBreed keep their false defaults on loaded nests, and fishType
     * stays -1 when "ft" is missing.
     */
    public static class NestInfo {
        public int ID = 0;
        public int fishType = -1;
        public double progress = 0;
        public int time = 0;
        public boolean tutorial = false;
        public boolean needFall = false;
        public boolean fromBreed = false;
    }

    /**
     * Breeding slot read from the "bp" array with the same four short keys as a nest (ID, ft, p,
     * t); a missing key leaves its default.
     */
    public static class BreedPlace {
        public int ID = 0;
        public int fishType = -1;
        public double progress = 0;
        public int time = 0;
    }

    /**
     * Full save of the current player, built by __PlayerInfoFromPFObject. valid is false when the
     * row's format version is newer than formatVer, and then every other field stays at its
     * default. It is also set false afterwards when the row has neither a Facebook nor a Google
     * Play id.
     */
    public static class PlayerInfo {
        public boolean valid = false;

        public String fb_id = "";
        public String gp_id = "";
        public String name = "";

        public int experience = 0;
        public int level = 1;
        public int coins = 0;
        public int money = 0;

        public ArrayList<Aquarium> aquariums = new ArrayList<>();
        public ArrayList<Integer> known_fishes = new ArrayList<>();
        public ArrayList<NestInfo> nests = new ArrayList<>();
        public ArrayList<VariablesMap> variables = new ArrayList<>();
        public ArrayList<Integer> background = new ArrayList<>();
        public ArrayList<BreedPlace> breeds = new ArrayList<>();

        /**
         * Each get method here copies its list into a new array of exactly the list's size and
         * leaves the list itself unchanged.
         */
        Aquarium[] getAquariums() {
            return aquariums.toArray(new Aquarium[aquariums.size()]);
        }

        VariablesMap[] getVariablesMap() {
            return variables.toArray(new VariablesMap[variables.size()]);
        }

        /**
         * Known fish types as boxed Integers, in the order of the "kf" array; entries that were
         * not ints were skipped during parsing.
         */
        Integer[] getKnowFishes() {
            return known_fishes.toArray(new Integer[known_fishes.size()]);
        }

        NestInfo[] getNests() {
            return nests.toArray(new NestInfo[nests.size()]);
        }

        Integer[] getBackground() {
            return background.toArray(new Integer[background.size()]);
        }

        BreedPlace[] getBreeds() {
            return breeds.toArray(new BreedPlace[breeds.size()]);
        }
    }

    /**
     * Summary of another player's row, used for friend lists, random players and save conflicts.
     * Unlike PlayerInfo it keeps only counts of aquariums and known fishes, plus the parsed
     * aquariums; displayName is not filled by the parser in this class.
     */
    public static class FriendInfo {
        public boolean valid = false;

        public int level = 1;
        public int money = 0;
        public int coins = 0;
        public int experience = 0;
        /**
         * Length of the row's "aqs" array. It is set even when some entries fail to parse, so it
         * can be larger than aquariums.size().
         */
        public int aquariums_n = 0;
        public int known_fishes = 0;

        public String fb_id = "";
        public String gp_id = "";
        public String name = "";
        public String displayName = "";

        public ArrayList<Aquarium> aquariums = new ArrayList<>();

        /**
         * Prefers the Facebook id and falls back to the Google Play id. Returns an empty string
         * when both are null or empty, and LoadRandomPlayer drops friends for which this is empty.
         */
        public String Id() {
            if(fb_id != null && !fb_id.isEmpty()) {
                return fb_id;
            }

            if(gp_id != null && !gp_id.isEmpty()) {
                return gp_id;
            }

            return "";
        }

        Aquarium[] getAquariums() {
            return aquariums.toArray(new Aquarium[aquariums.size()]);
        }
    }

    /**
     * A decoration placed in an aquarium. The parser reads aq, type, x, y, flip and zoom; uid and
     * justBought are never read, and flip starts at 0 as an uninitialised int.
     */
    public static class Stuff {
        public int aquariumID = 0;
        public int uid;
        public int type = -1;
        public int x = 0;
        public int y = 0;
        public int flip;
        public int zoom = 100;

        public boolean justBought = false;
    }

    /**
     * A fish in an aquarium. uid, coinTimer, justBought and hasDiamond are not read by
     * __FishFromJSONObject, so loaded fish carry their defaults for those fields.
     */
    public static class Fish {
        public int aquariumID = 0;
        public int uid;
        public int type = -1;
        public int hungry = 100;
        public int adult = 0;
        public boolean really_adult = false;
        public int xp = 0;
        public String name = "NoName";
        public int breedplaceID = 0;
        public float coinTimer = 0;

        public boolean justBought = false;
        public boolean hasDiamond = false;
    }

    public static class FPoint
    {
        public float x;
        public float y;
    }

    /**
     * Holder for a collectible with a position and a money type. None of the parsers in this class
     * create one, so Aquarium.bounties stays empty after loading.
     */
    public static class BountyInfo {
        enum MoneyType
        {
            COINS,
            MONEY,
            EXPA,
            DIAMOND
        }

        public int bonus;
        public int bubble;
        public int color;
        public int value;
        public int visibleValue;
        public FPoint pos;
        public double distime;
        public MoneyType type;
    }

    /**
     * One tank with its fish, decorations and bounties. Only fishes, stuffs and background ("bg")
     * come from JSON; dirty, global_time_prev (-1) and timeBeforeReady keep their defaults after
     * parsing.
     */
    public static class Aquarium {
        public int dirty = 0;
        public int background = 1;
        public double global_time_prev = -1;
        public double timeBeforeReady = 0;
        public ArrayList<Fish> fishes = new ArrayList<>();
        public ArrayList<Stuff> stuffs = new ArrayList<>();
        public ArrayList<BountyInfo> bounties = new ArrayList<>();

        Fish[] getFishes() {
            return fishes.toArray(new Fish[fishes.size()]);
        }
        Stuff[] getStuffs() {
            return stuffs.toArray(new Stuff[stuffs.size()]);
        }
        BountyInfo[] getBounties() {
            return bounties.toArray(new BountyInfo[bounties.size()]);
        }
    }


    /**
     * Result of CheckParseGlobals. It is -1 until a "const" Global row has been compared, then 1
     * when the bundle version is at least the latest version and 0 when it is older.
     */
    private int resultIsLatestVersion = -1;

    /**
     * Completion flags for the two friend queries in LoadFriendsInfo. They start true, so when
     * only one network is signed in the other flag is already true and that one query's callback
     * alone triggers __OnFriendsLoaded. They are static and therefore shared rather than per
     * instance.
     */
    private static boolean FBLoadFriendsInfoFinish = true;
    private static boolean GPLoadFriendsInfoFinish = true;

    /**
     * Builds a Fish from one JSON entry. Each key is read in its own try block, so a missing or
     * wrongly typed key leaves only that field at its default, and the remaining keys are still
     * read.
     */
    private Fish __FishFromJSONObject(JSONObject fish) {
        Fish res = new Fish();

        try {
            res.aquariumID = fish.getInt("aq");
        } catch (JSONException e) {
        }

        try {
            res.type = fish.getInt("type");
        } catch (JSONException e) {
        }

        try {
            res.hungry = fish.getInt("hungry");
        } catch (JSONException e) {
        }

        try {
            res.adult = fish.getInt("adult");
        } catch (JSONException e) {
        }

        // really_adult is stored as an int. Only the value 1 gives true, so 0 or 2 both give
        // false, and a missing key keeps false.
        try {
            int l_really_adult = fish.getInt("really_adult");
            if(l_really_adult == 1) {
                res.really_adult = true;
            } else {
                res.really_adult = false;
            }
        } catch (JSONException e) {
        }

        try {
            res.xp = fish.getInt("xp");
        } catch (JSONException e) {
        }

        try {
            res.name = fish.getString("name");
        } catch (JSONException e) {
        }

        try {
            res.breedplaceID = fish.getInt("bp");
        } catch (JSONException e) {
        }

        return res;
    }

    /**
     * Same per-key pattern as __FishFromJSONObject, applied to a decoration: a missing "zoom"
     * keeps 100 and a missing "type" keeps -1.
     */
    private Stuff __StuffFromJSONObject(JSONObject stuff) {
        Stuff res = new Stuff();

        try {
            res.aquariumID = stuff.getInt("aq");
        } catch (JSONException e) {
        }
        try {
            res.type = stuff.getInt("type");
        } catch (JSONException e) {
        }
        try {
            res.x = stuff.getInt("x");
        } catch (JSONException e) {
        }
        try {
            res.y = stuff.getInt("y");
        } catch (JSONException e) {
        }
        try {
            res.flip = stuff.getInt("flip");
        } catch (JSONException e) {
        }
        try {
            res.zoom = stuff.getInt("zoom");
        } catch (JSONException e) {
        }

        return res;
    }

    /**
     * Builds an Aquarium from one "aqs" entry. Each of the fishes and stuffs loops sits inside a
     * single try, so a bad element stops that loop: items read before it stay in the list and
     * later ones are dropped. A missing "bg" keeps background at 1.
     */
    private Aquarium __AquariumFromJSONObject(JSONObject aq) {
        Aquarium res = new Aquarium();

        try {
            JSONArray l_fishes = aq.getJSONArray("fishes");
            for (int l_fi = 0; l_fi < l_fishes.length(); l_fi++) {
                res.fishes.add(__FishFromJSONObject(l_fishes.getJSONObject(l_fi)));
            }
        } catch (JSONException e) {
        }

        try {
            JSONArray l_stuffs = aq.getJSONArray("stuffs");
            for (int l_si = 0; l_si < l_stuffs.length(); l_si++) {
                res.stuffs.add(__StuffFromJSONObject(l_stuffs.getJSONObject(l_si)));
            }
        } catch (JSONException e) {
        }

        try {
            res.background = aq.getInt("bg");
        } catch (JSONException e) {
        }

        return res;
    }

    /**
     * Reads a nest from its short keys ID, ft, p and t. "p" is read as a double, so fractional
     * progress is kept.
     */
    private NestInfo __NestInfoFromJSONObject(JSONObject nst) {
        NestInfo res = new NestInfo();
        try {
            res.ID = nst.getInt("ID");
        } catch (JSONException e) {
        }

        try {
            res.fishType = nst.getInt("ft");
        } catch (JSONException e) {
        }

        try {
            res.progress = nst.getDouble("p");
        } catch (JSONException e) {
        }

        try {
            res.time = nst.getInt("t");
        } catch (JSONException e) {
        }

        return res;
    }

    /**
     * Same key set and defaults as the nest reader, producing a BreedPlace for an entry of the
     * "bp" array.
     */
    private BreedPlace __BreedInfoFromJSONObject(JSONObject bp) {
        BreedPlace res = new BreedPlace();
        try {
            res.ID = bp.getInt("ID");
        } catch (JSONException e) {
        }

        try {
            res.fishType = bp.getInt("ft");
        } catch (JSONException e) {
        }

        try {
            res.progress = bp.getDouble("p");
        } catch (JSONException e) {
        }

        try {
            res.time = bp.getInt("t");
        } catch (JSONException e) {
        }

        return res;
    }

    /**
     * Turns a GameData row into a FriendInfo. A row whose "ver" is above formatVer is marked
     * invalid and nothing else is read, so callers that check valid skip it. For valid rows the
     * name prefers fbName, then gpName, then the literal "Error!", which still passes the callers'
     * non-empty name checks.
     */
    private FriendInfo __FriendInfoFromPFObject(ParseObject pfobject) {
        FriendInfo res = new FriendInfo();

        // Example: with formatVer 2, a row saved with ver 3 gives valid false, while ver 1 or 2
        // gives true.
        int l_friend_formatVer = pfobject.getInt("ver");
        if (l_friend_formatVer > formatVer) {
            res.valid = false;
        } else {
            res.valid = true;
        }

        if (res.valid) {
            res.fb_id = pfobject.getString("fbId");

            res.gp_id = pfobject.getString("gpId");

            String l_fbName = pfobject.getString("fbName");
            String l_gpName = pfobject.getString("gpName");
            if (l_fbName != null && !l_fbName.isEmpty()) {
                res.name = l_fbName;
            } else if (l_gpName != null && !l_gpName.isEmpty()) {
                res.name = l_gpName;
            } else {
                res.name = "Error!";
            }

            res.level = pfobject.getInt("level");

            // The "pd" object holds money, coins, exp and the known-fish list. Each is optional,
            // and a missing one keeps its default of 0.
            JSONObject l_player_data = pfobject.getJSONObject("pd");
            if (l_player_data != null) {
                try {
                    res.money = l_player_data.getInt("money");
                } catch (JSONException e) {
                }

                try {
                    res.coins = l_player_data.getInt("coins");
                } catch (JSONException e) {
                }

                try {
                    res.experience = l_player_data.getInt("exp");
                } catch (JSONException e) {
                }

                // optJSONArray returns null instead of throwing, so a missing "kf" leaves
                // known_fishes at 0. Only the length is kept here, not the fish types.
                JSONArray l_known_fishes = l_player_data.optJSONArray("kf");
                if (l_known_fishes != null) {
                    res.known_fishes = l_known_fishes.length();
                }
            }

            // An aquarium entry that is not a JSON object is skipped on its own while aquariums_n
            // still counts it; for example, three entries with one string among them give
            // aquariums_n 3 and two aquariums.
            JSONArray l_aqs = pfobject.getJSONArray("aqs");
            res.aquariums_n = l_aqs.length();

            for (int l_i = 0; l_i < l_aqs.length(); l_i++) {
                try {
                    res.aquariums.add(__AquariumFromJSONObject(l_aqs.getJSONObject(l_i)));
                } catch (JSONException e) {
                }
            }
        }

        return res;
    }

    /**
     * Builds the full PlayerInfo for the signed-in player with the same version and name rules as
     * __FriendInfoFromPFObject. It keeps known fish types, nests, breeding places, variables and
     * backgrounds from "pd" in full, where the friend parser keeps only counts.
     */
    private PlayerInfo __PlayerInfoFromPFObject(ParseObject pfobject) {
        PlayerInfo res = new PlayerInfo();

        int l_player_formatVer = pfobject.getInt("ver");
        if (l_player_formatVer > formatVer) {
            res.valid = false;
        } else {
            res.valid = true;
        }

        if (res.valid) {
            res.fb_id = pfobject.getString("fbId");

            res.gp_id = pfobject.getString("gpId");

            String l_fbName = pfobject.getString("fbName");
            String l_gpName = pfobject.getString("gpName");
            if (l_fbName != null && !l_fbName.isEmpty()) {
                res.name = l_fbName;
            } else if (l_gpName != null && !l_gpName.isEmpty()) {
                res.name = l_gpName;
            } else {
                res.name = "Error!";
            }

            res.level = pfobject.getInt("level");

            JSONObject l_player_data = pfobject.getJSONObject("pd");
            if (l_player_data != null) {

                try {
                    res.money = l_player_data.getInt("money");
                } catch (JSONException e) {
                }

                try {
                    res.coins = l_player_data.getInt("coins");
                } catch (JSONException e) {
                }

                try {
                    res.experience = l_player_data.getInt("exp");
                } catch (JSONException e) {
                }

                // Each of these arrays has an outer try for a missing key and an inner try for
                // each element, so one bad element is skipped and the rest of the array is still
                // read.
                try {
                    JSONArray l_known_fishes = l_player_data.getJSONArray("kf");
                    for (int l_i = 0; l_i < l_known_fishes.length(); l_i++) {
                        try {
                            res.known_fishes.add(l_known_fishes.getInt(l_i));
                        } catch (JSONException e) {
                        }
                    }
                } catch (JSONException e) {
                }

                try {
                    JSONArray l_nsts = l_player_data.getJSONArray("nst");
                    for (int l_i = 0; l_i < l_nsts.length(); l_i++) {
                        try {
                            res.nests.add(__NestInfoFromJSONObject(l_nsts.getJSONObject(l_i)));
                        } catch (JSONException e) {
                        }
                    }
                } catch (JSONException e) {
                }

                try {
                    JSONArray l_bps = l_player_data.getJSONArray("bp");
                    for (int l_i = 0; l_i < l_bps.length(); l_i++) {
                        try {
                            res.breeds.add(__BreedInfoFromJSONObject(l_bps.getJSONObject(l_i)));
                        } catch (JSONException e) {
                        }
                    }
                } catch (JSONException e) {
                }

                // Every key of "v" becomes one VariablesMap, in the order of the JSONObject's key
                // iterator. There is no per-key try here, so a failing getString ends the loop and
                // keeps only the pairs added before it.
                try {
                    JSONObject l_v = l_player_data.getJSONObject("v");
                    Iterator<String> nameItr = l_v.keys();
                    while (nameItr.hasNext()) {
                        VariablesMap l_variables = new VariablesMap();
                        String key = nameItr.next();
                        l_variables.key = key;
                        l_variables.value = l_v.getString(key);
                        res.variables.add(l_variables);
                    }
                } catch (JSONException e) {
                }

                try {
                    JSONArray l_bgs = l_player_data.getJSONArray("bg");
                    for (int l_i = 0; l_i < l_bgs.length(); l_i++) {
                        try {
                            res.background.add(l_bgs.getInt(l_i));
                        } catch (JSONException e) {
                        }
                    }
                } catch (JSONException e) {
                }
            }

            // Aquariums are read with the same per-entry skip as for friends; PlayerInfo keeps no
            // separate count.
            JSONArray l_aqs = pfobject.getJSONArray("aqs");
            for (int l_i = 0; l_i < l_aqs.length(); l_i++) {
                try {
                    res.aquariums.add(__AquariumFromJSONObject(l_aqs.getJSONObject(l_i)));
                } catch (JSONException e) {
                }
            }
        }

        return res;
    }

    /**
     * Compares dotted version strings part by part and returns 1 when version1 is newer, 0 when
     * they are equal and -1 when it is older. Parts are compared as text until the first
     * difference, and only that pair is parsed as integers, so "1.2.10" against "1.2.9" gives 1
     * rather than a text order. Differing parts that are not numbers throw NumberFormatException.
     */
    public int __CompareVersions(final String version1, final String version2) {
        int result = -1;
        // Trailing zero parts are dropped, so "1.0" equals "1.0.0".
        final String[] vals1 = version1.replaceAll("(\\.0+)+$", "").split("\\.");
        final String[] vals2 = version2.replaceAll("(\\.0+)+$", "").split("\\.");

        int index = 0;
        while ((index < vals1.length) && (index < vals2.length)) {
            if (!vals1[index].equals(vals2[index])) {
                break;
            }
            ++index;
        }

        // Both arrays still have an element at index, so the first differing part decides the
        // result.
        if ((index < vals1.length) && (index < vals2.length)) {
            final int diff = Integer.valueOf(vals1[index]).compareTo(Integer.valueOf(vals2[index]));
            if (diff >= 0) {
                result = (diff == 0 ? 0 : 1);
            }
        } else {
            // One array ran out, so the longer version is newer. For example, "1.2" against
            // "1.2.1" stops at index 2 with lengths 2 and 3 and gives -1; equal lengths mean every
            // part matched and give 0.
            if (vals1.length >= vals2.length) {
                result = (vals1.length == vals2.length ? 0 : 1);
            }
        }
        return result;
    }

    /**
     * Fetches all Global rows in the background and, for each row whose "a" is "const", compares
     * the app's bundle version with that row's latestVersion. If several rows match, the last one
     * processed sets the result. A failed query changes nothing, so IsLatestVersion keeps
     * returning its previous value, -1 at first.
     */
    public void CheckParseGlobals() {
        Log.d("IsLatestVersion", "CheckParseGlobals");

        ParseQuery<ParseObject> l_query = ParseQuery.getQuery("Global");
        l_query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    for (ParseObject l_obj : objects) {
                        String l_atag = l_obj.getString("a");
                        // Comparing from the literal means a row without "a" is skipped instead of
                        // throwing.
                        if ("const".equals(l_atag)) {
                            String l_version = l_obj.getString("latestVersion");
                            try {
                                // A bundle version equal to or newer than the server's
                                // latestVersion counts as latest; for example, "2.1" against
                                // "2.0.5" differs at the second part, 1 > 0, and gives 1.
                                if (__CompareVersions(SylarixJNIcallback.getInstance().GetBundleVersion(), l_version) >= 0) {
                                    __m_isLatestVersion = true;
                                    resultIsLatestVersion = 1;
                                } else {
                                    __m_isLatestVersion = false;
                                    resultIsLatestVersion = 0;
                                }
                            } catch (NullPointerException | NumberFormatException ex) {
                                // A missing or non-numeric latest version leaves the answer as it was.
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Reads the cached value only; it changes only when a CheckParseGlobals callback completes.
     */
    public int IsLatestVersion() {
        return resultIsLatestVersion;
    }

    /**
     * Starts up to two background queries on GameData: one by Facebook ids if Facebook is signed
     * in, and one by Google Play ids if Google Play is signed in. Returns true when at least one
     * query started. Results collect in __m_friends_res, and __OnFriendsLoaded runs once the last
     * pending query has finished, whether it succeeded or failed. With neither network signed in
     * it returns false and no callback follows.
     */
    public boolean LoadFriendsInfo(final String[] fbIds, final String[] gpIds) {
        boolean result = false;

        if(SylarixFaceBookClient.getInstance().getisLoggedIn()) {
            // Lowering the flag before the query starts makes a running Google Play callback wait
            // for this one before reporting.
            FBLoadFriendsInfoFinish = false;
            // Old results are cleared here. The Google Play branch clears only when Facebook is
            // not signed in, so both queries fill one shared list.
            __m_friends_res.clear();
            ParseQuery<ParseObject> l_fbuserquery = ParseQuery.getQuery("GameData");
            l_fbuserquery.whereContainedIn("fbId", Arrays.asList(fbIds));
            l_fbuserquery.orderByDescending("updatedAt");
            // At most 1000 rows are returned, most recently updated first.
            l_fbuserquery.setLimit(1000);
            l_fbuserquery.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> objects, ParseException e) {
                    if (e == null) {

                        for (ParseObject l_pfobject : objects) {
                            FriendInfo l_fi = __FriendInfoFromPFObject(l_pfobject);
                            // A row with no id of either kind cannot serve as a friend. It is
                            // dropped, along with rows too new to parse and rows without a name.
                            if ((l_fi.fb_id == null || l_fi.fb_id.isEmpty()) && (l_fi.gp_id == null || l_fi.gp_id.isEmpty())) {
                                l_fi.valid = false;
                            }
                            if (l_fi.valid && l_fi.name != null && !l_fi.name.isEmpty()) {
                                __m_friends_res.add(l_fi);
                            }
                        }
                    }

                    // Set even when the query failed, so an error does not hold back
                    // __OnFriendsLoaded.
                    FBLoadFriendsInfoFinish = true;

                    if (FBLoadFriendsInfoFinish && GPLoadFriendsInfoFinish) {
                        __OnFriendsLoaded();
                    }
                }
            });
            result = true;
        }

        if(SylarixGooglePlusClient.getInstance().getisLoggedIn()) {
            GPLoadFriendsInfoFinish = false;

            if(!SylarixFaceBookClient.getInstance().getisLoggedIn()) {
                __m_friends_res.clear();
            }

            // Same flow as the Facebook branch, matched on gpId against the given Google Play ids.
            ParseQuery<ParseObject> l_gpuserquery = ParseQuery.getQuery("GameData");
            l_gpuserquery.whereContainedIn("gpId", Arrays.asList(gpIds));
            l_gpuserquery.orderByDescending("updatedAt");
            l_gpuserquery.setLimit(1000);
            l_gpuserquery.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> objects, ParseException e) {
                    if (e == null) {

                        for (ParseObject l_pfobject : objects) {
                            FriendInfo l_fi = __FriendInfoFromPFObject(l_pfobject);
                            if ((l_fi.fb_id == null || l_fi.fb_id.isEmpty()) && (l_fi.gp_id == null || l_fi.gp_id.isEmpty())) {
                                l_fi.valid = false;
                            }
                            if (l_fi.valid && l_fi.name != null && !l_fi.name.isEmpty()) {
                                __m_friends_res.add(l_fi);
                            }
                        }
                    }

                    GPLoadFriendsInfoFinish = true;

                    if (FBLoadFriendsInfoFinish && GPLoadFriendsInfoFinish) {
                        __OnFriendsLoaded();
                    }
                }
            });

            result = true;
        }

        return result;
    }

    /**
     * Takes one cached random player at a random index, removes it so this entry is not returned
     * again, and hands it to the native side. The cache must not be empty, because
     * Random.nextInt(0) throws.
     */
    private void __LoadRandomPlayer() {
        int l_i = new Random().nextInt(__m_random_players.size());
        FriendInfo l_fi = __m_random_players.get(l_i);
        __m_random_players.remove(l_i);

        __OnRandomPlayerLoaded(l_fi);
    }

    /**
     * Serves players from the cache while it has any. Otherwise, if a network is available, it
     * counts the other players, fetches a page of up to 30 at a random offset, caches the valid
     * ones and serves one. Every failure path, whether no network, a query error or a page with no
     * usable players, ends in __OnRandomPlayerLoadFail.
     */
    public void LoadRandomPlayer() {
        if (!__m_random_players.isEmpty()) {
            __LoadRandomPlayer();
        } else {
            if (!SylarixJNIcallback.IsNetworkAvailable()) {
                __OnRandomPlayerLoadFail();
            } else {
                ParseQuery<ParseObject> l_query = ParseQuery.getQuery("GameData");
                // Rows from this device are excluded, and so are rows carrying the player's own
                // Facebook id, Google Play id or both, depending on which ids are set.
                l_query.whereNotEqualTo("deviceId", OpenUDID.getOpenUDIDInContext());
                if(__m_facebookId != null && !__m_facebookId.equals("") && __m_googleplayId != null && !__m_googleplayId.equals("")) {
                    l_query.whereNotEqualTo("fbId", __m_facebookId);
                    l_query.whereNotEqualTo("gpId", __m_googleplayId);
                } else {
                    if(__m_facebookId != null && !__m_facebookId.equals("")) {
                        l_query.whereNotEqualTo("fbId", __m_facebookId);
                    }else if(__m_googleplayId != null && !__m_googleplayId.equals("")) {
                        l_query.whereNotEqualTo("gpId", __m_googleplayId);
                    }
                }

                // The count runs on the filtered query. The copy made in its callback keeps the
                // same filters and adds ordering by fc, sc and objectId, a limit and a random
                // skip.
                final ParseQuery<ParseObject> l_count_query = l_query;
                l_query.countInBackground(new CountCallback() {
                    public void done(int players_count, ParseException e) {
                        if (e == null) {
                            ParseQuery<ParseObject> l_query = new ParseQuery<ParseObject>(l_count_query);
                            l_query.addDescendingOrder("fc");
                            l_query.addDescendingOrder("sc");
                            l_query.addDescendingOrder("objectId");
                            l_query.setLimit(30);

                            if (players_count > 0) {
                                // Worked example: 200 players gives skip_count 40, and 30 + 40 ≤
                                // 200, so the skip is random in 0..39. 32 players gives 6, but 30
                                // + 6 > 32, so it drops to 2. 20 players gives 4, then 20 - 30 =
                                // -10, so no skip is set. 10,000 players gives 2000, which is
                                // capped to 1000.
                                int skip_count = players_count/5; // random offset within the first fifth of players
                                // skip value is capped at 1000
                                if (skip_count > 1000) {
                                    skip_count = 1000;
                                }

                                // Keeps the page of 30 inside the counted rows, so the random skip
                                // does not run past the end. For small counts the result can be
                                // zero or negative, and the next check then sets no skip.
                                if (l_query.getLimit() + skip_count > players_count) {
                                    skip_count = players_count-l_query.getLimit();
                                }

                                if (skip_count > 0) {
                                    l_query.setSkip(new Random().nextInt(skip_count));
                                }

                            }

                            l_query.findInBackground(new FindCallback<ParseObject>() {
                                public void done(List<ParseObject> objects, ParseException e) {
                                    if (e == null && objects != null) {
                                        for (ParseObject l_obj : objects) {
                                            FriendInfo l_fi = __FriendInfoFromPFObject(l_obj);
                                            // Only parsable rows with an id and a name are cached.
                                            // After the whole page is read, an empty cache still
                                            // counts as failure.
                                            if (l_fi.valid && !l_fi.Id().isEmpty() && !l_fi.name.isEmpty()) {
                                                __m_random_players.add(l_fi);
                                            }
                                        }
                                        if (!__m_random_players.isEmpty()) {
                                            __LoadRandomPlayer();
                                        } else {
                                            __OnRandomPlayerLoadFail();
                                        }
                                    } else {
                                        __OnRandomPlayerLoadFail();
                                    }
                                }
                            });
                        } else {
                            __OnRandomPlayerLoadFail();
                        }
                    }
                });
            }
        }
    }

    /**
     * Copies the friends collected by LoadFriendsInfo. The list is cleared when each load starts
     * and filled only in background callbacks, so its contents are complete only after
     * __OnFriendsLoaded.
     */
    FriendInfo[] getFriendInfo() {
        return
                __m_friends_res.toArray(new FriendInfo[__m_friends_res.size()]);
    }

    /**
     * Looks up this player's own GameData rows when a network is signed in and an id is known;
     * when both ids are set, both must match. Rows are ordered by level and then by fc, highest
     * first, and the first valid, named row becomes __m_player_res. If none qualifies, the
     * previous __m_player_res, at first an invalid PlayerInfo, is still reported through
     * __OnGetCurrentPlayerInfo. Without a sign-in or an id nothing is queried and no callback
     * runs.
     */
    void getCurrentPlayerInfo() {
        if ((SylarixFaceBookClient.getInstance().getisLoggedIn() || SylarixGooglePlusClient.getInstance().getisLoggedIn()) &&
                ((__m_facebookId != null && !__m_facebookId.equals("")) || (__m_googleplayId != null && !__m_googleplayId.equals(""))))
        {
            ParseQuery<ParseObject> l_fbuserquery = ParseQuery.getQuery("GameData");
            if (__m_facebookId != null && !__m_facebookId.equals("") && __m_googleplayId != null && !__m_googleplayId.equals("")) {
                l_fbuserquery.whereEqualTo("fbId", __m_facebookId);
                l_fbuserquery.whereEqualTo("gpId", __m_googleplayId);
            } else if (__m_facebookId != null && !__m_facebookId.equals("")) {
                l_fbuserquery.whereEqualTo("fbId", __m_facebookId);
            } else {
                l_fbuserquery.whereEqualTo("gpId", __m_googleplayId);
            }
            l_fbuserquery.orderByDescending("level");
            l_fbuserquery.addDescendingOrder("fc");
            l_fbuserquery.setLimit(1000);
            l_fbuserquery.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> objects, ParseException e) {
                    if (e == null) {
                        for (ParseObject l_pfobject : objects) {
                            PlayerInfo player = __PlayerInfoFromPFObject(l_pfobject);
                            if ((player.fb_id == null || player.fb_id.isEmpty()) && (player.gp_id == null || player.gp_id.isEmpty())) {
                                player.valid = false;
                            }
                            if (player.valid && player.name != null && !player.name.isEmpty()) {
                                __m_player_res = player;
                                break;
                            }
                        }
                        __OnGetCurrentPlayerInfo(__m_player_res);
                    } else {
                        __OnGetCurrentPlayerInfoFail();
                    }
                }
            });
        }

    }

    /**
     * Looks for a GameData row from this device that is neither the stored row nor from this
     * installation, newest first. A hit is turned into a FriendInfo and passed with the row to
     * __OnCheckAndSave. Then, if the query succeeded or reported OBJECT_NOT_FOUND and
     * __m_conflict_data is still null, checking is switched off and persisted, and the save
     * proceeds. Nothing at all happens while a conflict is already pending.
     */
    private void __CheckAndSave() {
        if (__m_conflict_data == null) {
            String deviceId = OpenUDID.getOpenUDIDInContext();

            ParseQuery<ParseObject> l_query = ParseQuery.getQuery("GameData");
            l_query.whereEqualTo("deviceId", deviceId);
            // With no stored row id, as before the first save, the objectId filter is left out.
            if (__m_gameDataId != null) {
                l_query.whereNotEqualTo("objectId", __m_gameDataId);
            }
            l_query.whereNotEqualTo("installationId", ParseInstallation.getCurrentInstallation().getInstallationId());
            l_query.orderByDescending("updatedAt");
            l_query.findInBackground(new FindCallback<ParseObject>()  {
                public void done(List<ParseObject> objects, ParseException e) {
                    if (e == null && objects.size() > 0) {
                        ParseObject l_conflict_obj = objects.get(0);
                        // The query already excludes this installation. This re-check also
                        // discards the row when its installationId matches, so only rows from
                        // another installation count as conflicts.
                        if (ParseInstallation.getCurrentInstallation().getInstallationId().equals(l_conflict_obj.getString("installationId"))) {
                            l_conflict_obj = null;
                        }
                        if (l_conflict_obj != null) {
                            FriendInfo l_player = __FriendInfoFromPFObject(l_conflict_obj);
                            __OnCheckAndSave(l_player, l_conflict_obj);
                        }

                    }

                    // OBJECT_NOT_FOUND is treated like success with no rows. Other errors neither
                    // save nor clear the flag, so the next SaveToServer checks again.
                    if (e == null || e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                        // Checked after __OnCheckAndSave has run, so a conflict held in
                        // __m_conflict_data at this point stops the save.
                        if (__m_conflict_data == null) {
                            __m_check_for_conflicts = false;
                            SylarixUserDefaults.getInstance().setBoolean("CheckForConflicts", __m_check_for_conflicts);
                            __SaveToServerImpl();
                        }
                    }
                }
            });
        }
    }


    /**
     * Builds the player object on the native side, tags it with this installation and device, and
     * saves it in the background. On success the row's objectId is stored as gameDataId. On
     * OBJECT_NOT_FOUND the stored id and the ParseLastSaveTime key are removed and the native
     * save-later path runs. Other save errors are ignored here.
     */
    private void __SaveToServerImpl() {
        Log.d("Ardes", "__SaveToServerImpl");
        final ParseObject l_pi = __SaveToServerImplSerializePLayerInfo();

        final String l_installationId = ParseInstallation.getCurrentInstallation().getInstallationId();
        l_pi.put("installationId", l_installationId);
        final String l_deviceId = OpenUDID.getOpenUDIDInContext();
        l_pi.put("deviceId", l_deviceId);



        l_pi.saveInBackground(new SaveCallback() {
            public void done(ParseException e) {
                if (e == null) {
                    __m_gameDataId = l_pi.getObjectId();
                    SylarixUserDefaults.getInstance().setString("gameDataId", __m_gameDataId);
                    // nextInt(7) == 1 holds with probability 1/7, so about one successful save in
                    // seven also deletes other rows with the same deviceId, keeping the row just
                    // saved.
                    if (new Random().nextInt(7) == 1) {
                        ParseQuery<ParseObject> l_query = ParseQuery.getQuery("GameData");
                        l_query.whereEqualTo("deviceId", l_deviceId);
                        l_query.whereNotEqualTo("objectId", __m_gameDataId);
                        l_query.findInBackground(new FindCallback<ParseObject>() {
                            public void done(List<ParseObject> objects, ParseException e) {
                                if (e == null) {
                                    for (ParseObject l_obj : objects) {
                                        // The query already excludes this objectId and requires
                                        // this deviceId; each row is checked against both again
                                        // before deleteEventually.
                                        if (!__m_gameDataId.equals(l_obj.getObjectId())) {
                                            String obj_deviceId = l_obj.getString("deviceId");
                                            if (obj_deviceId.equals(l_deviceId)) {
                                                l_obj.deleteEventually();
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
                } else {
                    if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                        __m_gameDataId = null;
                        SylarixUserDefaults.getInstance().removeObjectForKey("gameDataId");
                        SylarixUserDefaults.getInstance().removeObjectForKey("ParseLastSaveTime");
                        __SaveToServerImplSavelater();
                    }
                }
            }
        });
    }

    /**
     * Entry point for saving. It goes through the conflict check while the persisted
     * CheckForConflicts flag is set, and saves directly once that flag has been cleared.
     */
    public void SaveToServer() {

        if (__m_check_for_conflicts) {
            __CheckAndSave();
        } else {
            __SaveToServerImpl();
        }
    }

    /**
     * Settles a pending conflict, so __m_conflict_data must be set, since it is read first. Taking
     * theirs from the same device deletes this player's row and adopts the other row's id; taking
     * theirs from another device drops the stored id. Keeping ours deletes the other row only when
     * it came from this device. Either way the conflict and the CheckForConflicts flag are cleared
     * and persisted before the native __ResolveConflict runs.
     */
    public void ResolveConflict(boolean theirs) {
        String deviceId = OpenUDID.getOpenUDIDInContext();
        String l_their_deviceId = __m_conflict_data.getString("deviceId");

        if (theirs) {
            if (l_their_deviceId.equals(deviceId)) {
                if (__m_gameDataId != null) {
                    // createWithoutData only builds a reference from the id, and deleteEventually
                    // queues the deletion to run once the network allows.
                    ParseObject l_gameData = ParseObject.createWithoutData("GameData", __m_gameDataId);
                    l_gameData.deleteEventually();
                }
                __m_gameDataId = __m_conflict_data.getObjectId();
                SylarixUserDefaults.getInstance().setString("gameDataId", __m_gameDataId);
            } else {
                __m_gameDataId = null;
                SylarixUserDefaults.getInstance().removeObjectForKey("gameDataId");
            }
            __m_conflict_data = null;
        } else {
            if (l_their_deviceId.equals(deviceId)) {
                __m_conflict_data.deleteEventually();
            }
            __m_conflict_data = null;
        }

        __m_check_for_conflicts = false;
        SylarixUserDefaults.getInstance().setBoolean("CheckForConflicts", __m_check_for_conflicts);
        __ResolveConflict(theirs);
    }

    /**
     * Creates a Gift row for the recipient ids after pruning the sender's own earlier gifts. The
     * sender id is the Facebook id when set, otherwise the Google Play id. Returns true when
     * either id is set and a query was started, false otherwise; the final save uses
     * saveEventually and only logs its outcome.
     */
    public boolean SendGiftAsync(String fbId, String gpId, int coins, int cash, String giver) {
        Log.d("Gifts", "SendGiftAsync");



        // The callbacks below read these final copies of the arguments.
        final String l_fbId = fbId;
        final String l_gpId = gpId;
        final int l_cash = cash;
        final int l_coins = coins;
        final String l_giver = giver;

        if ((__m_facebookId != null && !__m_facebookId.equals("")) || (__m_googleplayId != null && !__m_googleplayId.equals("")))
        {
            if (__m_facebookId != null && !__m_facebookId.equals("") && __m_googleplayId != null && !__m_googleplayId.equals(""))
            {
                Log.d("Gifts", "SendGiftAsync __m_facebookId != null && __m_googleplayId != null");

                Log.d("Gifts", "SendGiftAsync 1");
                if (__m_facebookId != null && !__m_facebookId.equals("")) {
                    ParseQuery<ParseObject> l_query = ParseQuery.getQuery("Gift");
                    l_query.whereEqualTo("from", __m_facebookId);
                    l_query.addDescendingOrder("createdAt");

                    Log.d("Gifts", "SendGiftAsync 2");

                    l_query.findInBackground(new FindCallback<ParseObject>()  {
                        public void done(final List<ParseObject> objects, ParseException e) {
                            if (e == null) {

                                Log.d("Gifts", "SendGiftAsync OK 1");

                                int count = 0;

                                for (ParseObject l_gift : objects) {
                                    // Gifts are sorted newest first, so count is each gift's
                                    // position. A gift is deleted when it is at least GIFTTTL
                                    // seconds old or when maxGiftCount newer ones come before it;
                                    // for example, the 26th gift (count 25) goes regardless of its
                                    // age.
                                    if ((((new Date()).getTime() - l_gift.getCreatedAt().getTime())/1000) >= GIFTTTL || count >= maxGiftCount) {
                                        Log.d("Gifts", "SendGiftAsync Delete fb Gift 1");
                                        l_gift.deleteEventually();
                                    }
                                    // An earlier gift from this sender to the same Facebook
                                    // recipient is also deleted, so the new gift replaces it.
                                    if (l_fbId != null && l_fbId.equals(l_gift.getString("fbId"))) {
                                        Log.d("Gifts", "SendGiftAsync Delete fb Gift 2");
                                        l_gift.deleteEventually();
                                    }
                                    count++;
                                }

                                // The new gift is created after the loop whatever was deleted;
                                // null recipient ids are simply not written.
                                final ParseObject l_friendGift = ParseObject.create("Gift");

                                if (l_fbId != null) {
                                    l_friendGift.put("fbId", l_fbId);
                                }

                                if (l_gpId != null) {
                                    l_friendGift.put("gpId", l_gpId);
                                }
                                l_friendGift.put("coins", new Integer(l_coins));
                                l_friendGift.put("cash", new Integer(l_cash));
                                l_friendGift.put("giver", l_giver);
                                l_friendGift.put("from", __m_facebookId);
                                l_friendGift.saveEventually(new SaveCallback() {
                                    public void done(ParseException e) {
                                        if(e == null) {
                                            Log.d("Gifts", "SendGiftAsync OK");
                                        } else {
                                            Log.d("Gifts", "SendGiftAsync FAIL");
                                        }
                                    }
                                });
                            }
                        }
                    });

                }
            } else {
                // Facebook-only case, with the same pruning and creation as above, keyed on the
                // Facebook id.
                if (__m_facebookId != null && !__m_facebookId.equals("") && (__m_googleplayId == null || __m_googleplayId.equals(""))) {

                    Log.d("Gifts", "SendGiftAsync __m_googleplayId == null");

                    Log.d("Gifts", "SendGiftAsync 1");
                    if (__m_facebookId != null && !__m_facebookId.equals("")) {
                        ParseQuery<ParseObject> l_query = ParseQuery.getQuery("Gift");
                        l_query.whereEqualTo("from", __m_facebookId);
                        l_query.addDescendingOrder("createdAt");

                        Log.d("Gifts", "SendGiftAsync 2");

                        l_query.findInBackground(new FindCallback<ParseObject>() {
                            public void done(final List<ParseObject> objects, ParseException e) {
                                if (e == null) {

                                    Log.d("Gifts", "SendGiftAsync OK 1");

                                    int count = 0;

                                    for (ParseObject l_gift : objects) {
                                        if ((((new Date()).getTime() - l_gift.getCreatedAt().getTime()) / 1000) >= GIFTTTL || count >= maxGiftCount) {
                                            Log.d("Gifts", "SendGiftAsync Delete fb Gift 1");
                                            l_gift.deleteEventually();
                                        }
                                        if (l_fbId != null && l_fbId.equals(l_gift.getString("fbId"))) {
                                            Log.d("Gifts", "SendGiftAsync Delete fb Gift 2");
                                            l_gift.deleteEventually();
                                        }
                                        count++;
                                    }

                                    final ParseObject l_friendGift = ParseObject.create("Gift");

                                    if (l_fbId != null) {
                                        l_friendGift.put("fbId", l_fbId);
                                    }

                                    if (l_gpId != null) {
                                        l_friendGift.put("gpId", l_gpId);
                                    }
                                    l_friendGift.put("coins", new Integer(l_coins));
                                    l_friendGift.put("cash", new Integer(l_cash));
                                    l_friendGift.put("giver", l_giver);
                                    l_friendGift.put("from", __m_facebookId);
                                    l_friendGift.saveEventually(new SaveCallback() {
                                        public void done(ParseException e) {
                                            if (e == null) {
                                                Log.d("Gifts", "SendGiftAsync OK");
                                            } else {
                                                Log.d("Gifts", "SendGiftAsync FAIL");
                                            }
                                        }
                                    });
                                }
                            }
                        });

                    }
                } else {

                    Log.d("Gifts", "SendGiftAsync __m_facebookId == null");

                    Log.d("Gifts", "SendGiftAsync 1");
                    // Google-Play-only case. Gifts are keyed on the Google Play id, and the
                    // same-recipient check compares gpId instead of fbId.
                    if (__m_googleplayId != null && !__m_googleplayId.equals("")) {
                        ParseQuery<ParseObject> l_query = ParseQuery.getQuery("Gift");
                        l_query.whereEqualTo("from", __m_googleplayId);
                        l_query.addDescendingOrder("createdAt");

                        Log.d("Gifts", "2SendGiftAsync 2");

                        l_query.findInBackground(new FindCallback<ParseObject>() {
                            public void done(final List<ParseObject> objects, ParseException e) {
                                if (e == null) {

                                    Log.d("Gifts", "2SendGiftAsync OK 1");

                                    int count = 0;

                                    for (ParseObject l_gift : objects) {
                                        if ((((new Date()).getTime() - l_gift.getCreatedAt().getTime()) / 1000) >= GIFTTTL || count >= maxGiftCount) {
                                            Log.d("Gifts", "SendGiftAsync Delete Gift gp 1");
                                            l_gift.deleteEventually();
                                        }
                                        if (l_gpId != null && l_gpId.equals(l_gift.getString("gpId"))) {
                                            Log.d("Gifts", "SendGiftAsync Delete Gift gp 2");
                                            l_gift.deleteEventually();
                                        }
                                        count++;
                                    }

                                    final ParseObject l_friendGift = ParseObject.create("Gift");

                                    if (l_fbId != null) {
                                        l_friendGift.put("fbId", l_fbId);
                                    }

                                    if (l_gpId != null) {
                                        l_friendGift.put("gpId", l_gpId);
                                    }
                                    l_friendGift.put("coins", new Integer(l_coins));
                                    l_friendGift.put("cash", new Integer(l_cash));
                                    l_friendGift.put("giver", l_giver);
                                    l_friendGift.put("from", __m_googleplayId);
                                    l_friendGift.saveEventually(new SaveCallback() {
                                        public void done(ParseException e) {
                                            if (e == null) {
                                                Log.d("Gifts", "SendGiftAsync OK");
                                            } else {
                                                Log.d("Gifts", "SendGiftAsync FAIL");
                                            }
                                        }
                                    });
                                }
                            }
                        });

                    }

                }

            }

            return true;
        }

        return false;
    }

    /**
     * Queries gifts addressed to this player by Facebook id and, separately, by Google Play id.
     * Each query that runs calls __OnGetGiftsAsync on its own, so with both ids set the native
     * side receives two batches. Returns false, with no query, when neither id is set.
     */
    public boolean GetGiftsAsync() {

        if ((__m_facebookId != null && !__m_facebookId.equals("")) || (__m_googleplayId != null && !__m_googleplayId.equals(""))) {
            Log.d("Gifts", "GetGiftsAsync");
            ParseQuery<ParseObject> l_query = ParseQuery.getQuery("Gift");

            if (__m_facebookId != null && !__m_facebookId.equals("")) {
                Log.d("Gifts", "__m_facebookId !=null");
                l_query.whereEqualTo("fbId", __m_facebookId);

                l_query.findInBackground(new FindCallback<ParseObject>()  {
                    public void done(List<ParseObject> objects, ParseException e) {
                        if (e == null) {
                            Log.d("Gifts", "get Gifts OK");
                            // An empty result still reaches the native side, as a zero-length
                            // array.
                            __OnGetGiftsAsync(objects.toArray(new ParseObject[objects.size()]));
                        } else {
                            Log.d("Gifts", "get Gifts FAIL " + e.toString());
                        }
                    }
                });
            }

            Log.d("Gifts", "2GetGiftsAsync");
            ParseQuery<ParseObject> l_query2 = ParseQuery.getQuery("Gift");

            if (__m_googleplayId != null && !__m_googleplayId.equals("")) {
                Log.d("Gifts", "2__m_googleplayId !=null");
                l_query2.whereEqualTo("gpId", __m_googleplayId);

                l_query2.findInBackground(new FindCallback<ParseObject>()  {
                    public void done(List<ParseObject> objects, ParseException e) {
                        if (e == null) {
                            Log.d("Gifts", "2get Gifts OK");
                            __OnGetGiftsAsync(objects.toArray(new ParseObject[objects.size()]));
                        } else {
                            Log.d("Gifts", "2get Gifts FAIL " + e.toString());
                        }
                    }
                });
            }

            return true;
        }

        return false;
    }

    /**
     * Deletes a gift by its object id without fetching it first, and reports the id with true on
     * success or false on any error.
     */
    void RemoveGiftAsync(String gift_dbid) {
        ParseObject l_gift = ParseObject.createWithoutData("Gift", gift_dbid);

        final String l_gift_dbid = gift_dbid;

        l_gift.deleteInBackground(new DeleteCallback() {
            public void done(ParseException e) {
                __OnRemoveGiftAsync(l_gift_dbid, e == null);
            }
        });
    }

    /**
     * Sends a push to the installations whose fbId matches, or whose gpId matches when the
     * Facebook id is null or empty; the payload carries the alert text and a badge.
     */
    void PushMessageToFriend(String friendFBId, String friendGPId, String msg) {
        ParsePush l_push = new ParsePush();
        l_push.setExpirationTimeInterval(604800); // One week

        HashMap<String, String> l_data = new HashMap<String, String>();
        l_data.put("alert", msg);
        l_data.put("badge","1");

        // The map becomes the push JSON with string values, so the badge is sent as the text "1".
        l_push.setData(new JSONObject(l_data));

        ParseQuery<ParseInstallation> l_query = ParseInstallation.getQuery();
        if(friendFBId != null && !friendFBId.isEmpty()) {
            l_query.whereEqualTo("fbId", friendFBId);
        } else {
            l_query.whereEqualTo("gpId", friendGPId);
        }


        l_push.setQuery(l_query);
        l_push.sendInBackground();
    }


    /**
     * Newest row format this code reads; both row parsers treat rows with a higher ver as invalid.
     */
    public static final int formatVer = 2;
    /**
     * Limit on a sender's gifts when pruning: positions 0 to 24 in newest-first order may stay.
     */
    public static final int maxGiftCount = 25;
    /**
     * Gift lifetime in seconds: 60*60*24*14 = 1,209,600.
     */
    public static final int GIFTTTL = 60*60*24*14; // 14 days

    private static SylarixParseWrapper __m_s_instance;


    /**
     * Signed-in ids used to filter queries; null and the empty string both count as not set
     * throughout.
     */
    private String __m_facebookId;
    private String __m_googleplayId;
    private String __m_facebookName;
    private String __m_googleplayName;

    private boolean __m_isLatestVersion;
    /**
     * Last player found by getCurrentPlayerInfo. It starts as an invalid PlayerInfo and is
     * reported again when a later lookup finds no valid row.
     */
    private PlayerInfo __m_player_res  = new PlayerInfo();
    private ArrayList<FriendInfo> __m_friends_res = new ArrayList<FriendInfo>();

    /**
     * While true, SaveToServer checks for a conflicting row first. It is read at construction and
     * written to SylarixUserDefaults whenever it is cleared.
     */
    private boolean __m_check_for_conflicts;
    /**
     * objectId of this player's own GameData row, or null before the first successful save and
     * after the row was dropped.
     */
    private String __m_gameDataId;
    /**
     * Row from another installation awaiting a decision in ResolveConflict; while it is non-null,
     * __CheckAndSave does nothing.
     */
    private ParseObject __m_conflict_data = null;

    /**
     * Cache filled by one LoadRandomPlayer fetch and emptied by one random entry per call.
     */
    private ArrayList<FriendInfo> __m_random_players  = new ArrayList<FriendInfo>();



    /**
     * Restores the row id and conflict flag saved by earlier runs; the network ids are not set
     * here.
     */
    private SylarixParseWrapper() {
        __m_gameDataId = SylarixUserDefaults.getInstance().getString("gameDataId");
        __m_check_for_conflicts = SylarixUserDefaults.getInstance().getBoolean("CheckForConflicts");
    }



    /**
     * Creates the single instance on first call and returns that same instance afterwards.
     */
    public static SylarixParseWrapper getInstance() {
        if (SylarixParseWrapper.__m_s_instance == null) {
            SylarixParseWrapper.__m_s_instance = new SylarixParseWrapper();
        }

        return SylarixParseWrapper.__m_s_instance;
    }

    /**
     * Native hooks: the first builds the ParseObject to save, the second runs after a save lost
     * its row, and the rest receive results or failures from the callbacks above.
     */
    private native ParseObject __SaveToServerImplSerializePLayerInfo();
    private native void         __SaveToServerImplSavelater();
    private native void         __OnCheckAndSave(FriendInfo player, ParseObject conflictObj);
    private native void         __ResolveConflict(boolean theirs);
    private native void         __OnRandomPlayerLoaded(FriendInfo player);
    private native void         __OnRandomPlayerLoadFail();
    private native void         __OnFriendsLoaded();
    private native void         __OnGetCurrentPlayerInfo(PlayerInfo player);
    private native void         __OnGetCurrentPlayerInfoFail();
    private native void         __OnGetGiftsAsync(ParseObject[] data);
    private native void         __OnRemoveGiftAsync(String gift_dbid, boolean success);

}
