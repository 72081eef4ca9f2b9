/*
 * Builds and queries a static table of country, continent and world names in German, Indonesian,
 * Arabic and a default English table, and picks a flag drawable for each name. initEntries fills
 * entries once; when given a context it first runs detectCountry, which sets country from the
 * locale or SIM and narrows language to one of the table tags. findEntry searches the table tagged
 * with language, then the default "" table, and otherwise falls back to the "xx" row. Each
 * CountryEntry builds its own display label and resolves its flag id lazily from its code, keeping
 * the id once found. detectRtl separately sets the shared rtl/ltr pair. All state is public,
 * static and shared by every caller.
 */
package app.popup;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.View;

import java.util.ArrayList;
import java.util.Locale;

import org.obvibex.keyboard.Keyboard;
import org.obvibex.keyboardfree.R;

public class CountryHelper {
    /**
     * Lower-case region of the configuration locale, replaced by the SIM country ISO when the
     * telephony service reports a non-empty one. It holds "" until detectCountry runs. initEntries
     * calls detectCountry only when given a context while the list is still empty, so later
     * initEntries calls never refresh this value.
     */
    public static String country = "";
    /**
     * Tag of the table findEntry searches first. detectCountry sets it only to "de", "id", "ar" or
     * "", the same four tags the init methods write into the rows. So after detection every
     * possible value has its own "xx" row for the fallback at the end of findEntry. Before any
     * detection it is "", so lookups use only the default table.
     */
    public static String language = "";

    /**
     * False until detectRtl runs; detectRtl sets it together with ltr.
     */
    public static boolean rtl;
    /**
     * Starts true so callers that read it before detectRtl get left-to-right; every branch of
     * detectRtl leaves it equal to !rtl.
     */
    public static boolean ltr = true;

    /**
     * Filled once by initEntries in the order de, default, id, ar.
     */
    public static ArrayList<CountryEntry> entries = new ArrayList<>();

    /**
     * One row of a name table: the table tag, the lookup code, an optional short label and the
     * full name, plus a cached flag id. Both constructors have no access modifier, so rows are
     * created only inside this package, and here only by the init methods below.
     */
    public static class CountryEntry {
        CountryEntry(String lang, String _code, String _shortName, String _fullName) {
            // Inside this nested class the simple name language means the entry's own field, which
            // hides the static CountryHelper.language; this constructor never touches the static
            // one.
            language = lang;
            code = _code;
            // The short name is kept as given and must not be null: getDisplayName calls equals on
            // it, and findEntry calls toLowerCase on it for every row it scans.
            shortName = _shortName;
            fullName = _fullName;
        }

        /**
         * For names without a short label. The empty short name makes getDisplayName fall back to
         * the full name. It also lets the shortName test in findEntry match an empty query, which
         * is how findEntry("") returns a table's first row.
         */
        CountryEntry(String lang, String _code, String _fullName) {
            this(lang, _code, "", _fullName);
        }

        /**
         * Table tag, one of "de", "", "id" or "ar" as written by the init methods; findEntry
         * compares it with CountryHelper.language. It names the language of the table, not of the
         * country.
         */
        public String language;
        /**
         * Lookup key: a two-letter region code, a continent word such as "europe", or "xx" for the
         * world row. findEntry compares it with the already lowercased query without lowercasing
         * the code itself, so codes must be stored in lower case to be found. getFlagResource
         * chooses the drawable from this value alone.
         */
        public String code = "";
        /**
         * "" means no short label. Although private, findEntry in the enclosing class reads it
         * directly, because Java lets an outer class reach private members of its nested classes.
         */
        private String shortName = "";
        /**
         * Displayed only when there is no short name, and then cut at 16 characters. findEntry
         * matches it against the query after lowercasing both, so the stored case does not matter
         * for lookups.
         */
        public String fullName = "";
        /**
         * Cached drawable id, boxed as an Integer and starting at 0, which getFlagResource reads
         * as not yet resolved. Each row caches its own id, so the German, English, Indonesian and
         * Arabic rows for the same code each resolve once.
         */
        private Integer flagId = 0;

        /**
         * Builds the label from the row alone, without looking at the tables. A non-empty short
         * name is returned whole whatever its length: the German "io" row shows "Br. Ind. Oz.
         * Terr.", 18 characters, uncut. Only a full name is ever shortened.
         */
        public String getDisplayName() {
            String name = "";

            // Only an exactly empty short name counts as absent, and a non-empty one always wins.
            // The German "gq" row shows "Äq.guinea" even though its 16-character full name
            // "Äquatorialguinea" would have fitted uncut.
            if (!this.shortName.equals("")) {
                name = this.shortName;
            } else {
                // long names are cut to 16 characters plus an ellipsis
                if (this.fullName.length() < 17)
                    name = this.fullName;
                else
                    name = this.fullName.substring(0, 16) + "\u2026";
            }

            return name;
        }

        /**
         * Maps the row's code to a drawable id on the first call and keeps the id in flagId, so
         * later calls skip the comparison chain. The context is only dereferenced on the fallback
         * branch further down, and only when the chain has produced 0.
         */
        public Integer getFlagResource(Context context) {
            // Runs again on every call while flagId is still 0, so a resolution that ends at 0 is
            // attempted anew each time rather than cached.
            if (flagId == 0) {
                // Tests the five continent words first, then the two-letter codes, and the first
                // equal test decides. Code "do" maps to R.drawable.do_flag because do is a Java
                // keyword and cannot name a field of R.drawable. Any code the chain does not list,
                // "xx" included, gets R.drawable.xx from the final else.
                if (code.equals("europe")) flagId = R.drawable.europe;
                else if (code.equals("asia")) flagId = R.drawable.asia;
                else if (code.equals("america")) flagId = R.drawable.america;
                else if (code.equals("australia")) flagId = R.drawable.australia;
                else if (code.equals("africa")) flagId = R.drawable.africa;
                else if (code.equals("de")) flagId = R.drawable.de;
                else if (code.equals("de")) flagId = R.drawable.de;
                else if (code.equals("de")) flagId = R.drawable.de;
                else if (code.equals("be")) flagId = R.drawable.be;
                else if (code.equals("xx")) flagId = R.drawable.xx;
                else if (code.equals("af")) flagId = R.drawable.af;
                else if (code.equals("ax")) flagId = R.drawable.ax;
                else if (code.equals("al")) flagId = R.drawable.al;
                else if (code.equals("dz")) flagId = R.drawable.dz;
                else if (code.equals("as")) flagId = R.drawable.as;
                else if (code.equals("ad")) flagId = R.drawable.ad;
                else if (code.equals("ao")) flagId = R.drawable.ao;
                else if (code.equals("ai")) flagId = R.drawable.ai;
                else if (code.equals("aq")) flagId = R.drawable.aq;
                else if (code.equals("ag")) flagId = R.drawable.ag;
                else if (code.equals("ar")) flagId = R.drawable.ar;
                else if (code.equals("am")) flagId = R.drawable.am;
                else if (code.equals("aw")) flagId = R.drawable.aw;
                else if (code.equals("au")) flagId = R.drawable.au;
                else if (code.equals("at")) flagId = R.drawable.at;
                else if (code.equals("az")) flagId = R.drawable.az;
                else if (code.equals("bs")) flagId = R.drawable.bs;
                else if (code.equals("bh")) flagId = R.drawable.bh;
                else if (code.equals("bd")) flagId = R.drawable.bd;
                else if (code.equals("bb")) flagId = R.drawable.bb;
                else if (code.equals("by")) flagId = R.drawable.by;
                else if (code.equals("be")) flagId = R.drawable.be;
                else if (code.equals("bz")) flagId = R.drawable.bz;
                else if (code.equals("bj")) flagId = R.drawable.bj;
                else if (code.equals("bm")) flagId = R.drawable.bm;
                else if (code.equals("bt")) flagId = R.drawable.bt;
                else if (code.equals("bo")) flagId = R.drawable.bo;
                else if (code.equals("ba")) flagId = R.drawable.ba;
                else if (code.equals("bw")) flagId = R.drawable.bw;
                else if (code.equals("bv")) flagId = R.drawable.bv;
                else if (code.equals("br")) flagId = R.drawable.br;
                else if (code.equals("vg")) flagId = R.drawable.vg;
                else if (code.equals("io")) flagId = R.drawable.io;
                else if (code.equals("bn")) flagId = R.drawable.bn;
                else if (code.equals("bg")) flagId = R.drawable.bg;
                else if (code.equals("bf")) flagId = R.drawable.bf;
                else if (code.equals("bi")) flagId = R.drawable.bi;
                else if (code.equals("kh")) flagId = R.drawable.kh;
                else if (code.equals("cm")) flagId = R.drawable.cm;
                else if (code.equals("ca")) flagId = R.drawable.ca;
                else if (code.equals("cv")) flagId = R.drawable.cv;
                else if (code.equals("ky")) flagId = R.drawable.ky;
                else if (code.equals("cf")) flagId = R.drawable.cf;
                else if (code.equals("td")) flagId = R.drawable.td;
                else if (code.equals("cl")) flagId = R.drawable.cl;
                else if (code.equals("cn")) flagId = R.drawable.cn;
                else if (code.equals("hk")) flagId = R.drawable.hk;
                else if (code.equals("mo")) flagId = R.drawable.mo;
                else if (code.equals("cx")) flagId = R.drawable.cx;
                else if (code.equals("cc")) flagId = R.drawable.cc;
                else if (code.equals("co")) flagId = R.drawable.co;
                else if (code.equals("km")) flagId = R.drawable.km;
                else if (code.equals("cg")) flagId = R.drawable.cg;
                else if (code.equals("cd")) flagId = R.drawable.cd;
                else if (code.equals("ck")) flagId = R.drawable.ck;
                else if (code.equals("cr")) flagId = R.drawable.cr;
                else if (code.equals("ci")) flagId = R.drawable.ci;
                else if (code.equals("hr")) flagId = R.drawable.hr;
                else if (code.equals("cu")) flagId = R.drawable.cu;
                else if (code.equals("cy")) flagId = R.drawable.cy;
                else if (code.equals("cz")) flagId = R.drawable.cz;
                else if (code.equals("dk")) flagId = R.drawable.dk;
                else if (code.equals("dj")) flagId = R.drawable.dj;
                else if (code.equals("dm")) flagId = R.drawable.dm;
                else if (code.equals("do")) flagId = R.drawable.do_flag;
                else if (code.equals("ec")) flagId = R.drawable.ec;
                else if (code.equals("eg")) flagId = R.drawable.eg;
                else if (code.equals("sv")) flagId = R.drawable.sv;
                else if (code.equals("gq")) flagId = R.drawable.gq;
                else if (code.equals("er")) flagId = R.drawable.er;
                else if (code.equals("ee")) flagId = R.drawable.ee;
                else if (code.equals("et")) flagId = R.drawable.et;
                else if (code.equals("fk")) flagId = R.drawable.fk;
                else if (code.equals("fo")) flagId = R.drawable.fo;
                else if (code.equals("fj")) flagId = R.drawable.fj;
                else if (code.equals("fi")) flagId = R.drawable.fi;
                else if (code.equals("fr")) flagId = R.drawable.fr;
                else if (code.equals("gf")) flagId = R.drawable.gf;
                else if (code.equals("pf")) flagId = R.drawable.pf;
                else if (code.equals("tf")) flagId = R.drawable.tf;
                else if (code.equals("ga")) flagId = R.drawable.ga;
                else if (code.equals("gm")) flagId = R.drawable.gm;
                else if (code.equals("ge")) flagId = R.drawable.ge;
                else if (code.equals("gh")) flagId = R.drawable.gh;
                else if (code.equals("gi")) flagId = R.drawable.gi;
                else if (code.equals("gr")) flagId = R.drawable.gr;
                else if (code.equals("gl")) flagId = R.drawable.gl;
                else if (code.equals("gd")) flagId = R.drawable.gd;
                else if (code.equals("gp")) flagId = R.drawable.gp;
                else if (code.equals("gu")) flagId = R.drawable.gu;
                else if (code.equals("gt")) flagId = R.drawable.gt;
                else if (code.equals("gg")) flagId = R.drawable.gg;
                else if (code.equals("gn")) flagId = R.drawable.gn;
                else if (code.equals("gw")) flagId = R.drawable.gw;
                else if (code.equals("gy")) flagId = R.drawable.gy;
                else if (code.equals("ht")) flagId = R.drawable.ht;
                else if (code.equals("hm")) flagId = R.drawable.hm;
                else if (code.equals("va")) flagId = R.drawable.va;
                else if (code.equals("hn")) flagId = R.drawable.hn;
                else if (code.equals("hu")) flagId = R.drawable.hu;
                else if (code.equals("is")) flagId = R.drawable.is;
                else if (code.equals("in")) flagId = R.drawable.in;
                else if (code.equals("id")) flagId = R.drawable.id;
                else if (code.equals("ir")) flagId = R.drawable.ir;
                else if (code.equals("iq")) flagId = R.drawable.iq;
                else if (code.equals("ie")) flagId = R.drawable.ie;
                else if (code.equals("im")) flagId = R.drawable.im;
                else if (code.equals("il")) flagId = R.drawable.il;
                else if (code.equals("it")) flagId = R.drawable.it;
                else if (code.equals("jm")) flagId = R.drawable.jm;
                else if (code.equals("jp")) flagId = R.drawable.jp;
                else if (code.equals("je")) flagId = R.drawable.je;
                else if (code.equals("jo")) flagId = R.drawable.jo;
                else if (code.equals("kz")) flagId = R.drawable.kz;
                else if (code.equals("ke")) flagId = R.drawable.ke;
                else if (code.equals("ki")) flagId = R.drawable.ki;
                else if (code.equals("kp")) flagId = R.drawable.kp;
                else if (code.equals("kr")) flagId = R.drawable.kr;
                else if (code.equals("kw")) flagId = R.drawable.kw;
                else if (code.equals("kg")) flagId = R.drawable.kg;
                else if (code.equals("la")) flagId = R.drawable.la;
                else if (code.equals("lv")) flagId = R.drawable.lv;
                else if (code.equals("lb")) flagId = R.drawable.lb;
                else if (code.equals("ls")) flagId = R.drawable.ls;
                else if (code.equals("lr")) flagId = R.drawable.lr;
                else if (code.equals("ly")) flagId = R.drawable.ly;
                else if (code.equals("li")) flagId = R.drawable.li;
                else if (code.equals("lt")) flagId = R.drawable.lt;
                else if (code.equals("lu")) flagId = R.drawable.lu;
                else if (code.equals("mk")) flagId = R.drawable.mk;
                else if (code.equals("mg")) flagId = R.drawable.mg;
                else if (code.equals("mw")) flagId = R.drawable.mw;
                else if (code.equals("my")) flagId = R.drawable.my;
                else if (code.equals("mv")) flagId = R.drawable.mv;
                else if (code.equals("ml")) flagId = R.drawable.ml;
                else if (code.equals("mt")) flagId = R.drawable.mt;
                else if (code.equals("mh")) flagId = R.drawable.mh;
                else if (code.equals("mq")) flagId = R.drawable.mq;
                else if (code.equals("mr")) flagId = R.drawable.mr;
                else if (code.equals("mu")) flagId = R.drawable.mu;
                else if (code.equals("yt")) flagId = R.drawable.yt;
                else if (code.equals("mx")) flagId = R.drawable.mx;
                else if (code.equals("fm")) flagId = R.drawable.fm;
                else if (code.equals("md")) flagId = R.drawable.md;
                else if (code.equals("mc")) flagId = R.drawable.mc;
                else if (code.equals("mn")) flagId = R.drawable.mn;
                else if (code.equals("me")) flagId = R.drawable.me;
                else if (code.equals("ms")) flagId = R.drawable.ms;
                else if (code.equals("ma")) flagId = R.drawable.ma;
                else if (code.equals("mz")) flagId = R.drawable.mz;
                else if (code.equals("mm")) flagId = R.drawable.mm;
                else if (code.equals("na")) flagId = R.drawable.na;
                else if (code.equals("nr")) flagId = R.drawable.nr;
                else if (code.equals("np")) flagId = R.drawable.np;
                else if (code.equals("nl")) flagId = R.drawable.nl;
                else if (code.equals("an")) flagId = R.drawable.an;
                else if (code.equals("nc")) flagId = R.drawable.nc;
                else if (code.equals("nz")) flagId = R.drawable.nz;
                else if (code.equals("ni")) flagId = R.drawable.ni;
                else if (code.equals("ne")) flagId = R.drawable.ne;
                else if (code.equals("ng")) flagId = R.drawable.ng;
                else if (code.equals("nu")) flagId = R.drawable.nu;
                else if (code.equals("nf")) flagId = R.drawable.nf;
                else if (code.equals("mp")) flagId = R.drawable.mp;
                else if (code.equals("no")) flagId = R.drawable.no;
                else if (code.equals("om")) flagId = R.drawable.om;
                else if (code.equals("pk")) flagId = R.drawable.pk;
                else if (code.equals("pw")) flagId = R.drawable.pw;
                else if (code.equals("ps")) flagId = R.drawable.ps;
                else if (code.equals("pa")) flagId = R.drawable.pa;
                else if (code.equals("pg")) flagId = R.drawable.pg;
                else if (code.equals("py")) flagId = R.drawable.py;
                else if (code.equals("pe")) flagId = R.drawable.pe;
                else if (code.equals("ph")) flagId = R.drawable.ph;
                else if (code.equals("pn")) flagId = R.drawable.pn;
                else if (code.equals("pl")) flagId = R.drawable.pl;
                else if (code.equals("pt")) flagId = R.drawable.pt;
                else if (code.equals("pr")) flagId = R.drawable.pr;
                else if (code.equals("qa")) flagId = R.drawable.qa;
                else if (code.equals("re")) flagId = R.drawable.re;
                else if (code.equals("ro")) flagId = R.drawable.ro;
                else if (code.equals("ru")) flagId = R.drawable.ru;
                else if (code.equals("rw")) flagId = R.drawable.rw;
                else if (code.equals("bl")) flagId = R.drawable.bl;
                else if (code.equals("sh")) flagId = R.drawable.sh;
                else if (code.equals("kn")) flagId = R.drawable.kn;
                else if (code.equals("lc")) flagId = R.drawable.lc;
                else if (code.equals("mf")) flagId = R.drawable.mf;
                else if (code.equals("pm")) flagId = R.drawable.pm;
                else if (code.equals("vc")) flagId = R.drawable.vc;
                else if (code.equals("ws")) flagId = R.drawable.ws;
                else if (code.equals("sm")) flagId = R.drawable.sm;
                else if (code.equals("st")) flagId = R.drawable.st;
                else if (code.equals("sa")) flagId = R.drawable.sa;
                else if (code.equals("sn")) flagId = R.drawable.sn;
                else if (code.equals("rs")) flagId = R.drawable.rs;
                else if (code.equals("sc")) flagId = R.drawable.sc;
                else if (code.equals("sl")) flagId = R.drawable.sl;
                else if (code.equals("sg")) flagId = R.drawable.sg;
                else if (code.equals("sk")) flagId = R.drawable.sk;
                else if (code.equals("si")) flagId = R.drawable.si;
                else if (code.equals("sb")) flagId = R.drawable.sb;
                else if (code.equals("so")) flagId = R.drawable.so;
                else if (code.equals("za")) flagId = R.drawable.za;
                else if (code.equals("gs")) flagId = R.drawable.gs;
                else if (code.equals("ss")) flagId = R.drawable.ss;
                else if (code.equals("es")) flagId = R.drawable.es;
                else if (code.equals("lk")) flagId = R.drawable.lk;
                else if (code.equals("sd")) flagId = R.drawable.sd;
                else if (code.equals("sr")) flagId = R.drawable.sr;
                else if (code.equals("sj")) flagId = R.drawable.sj;
                else if (code.equals("sz")) flagId = R.drawable.sz;
                else if (code.equals("se")) flagId = R.drawable.se;
                else if (code.equals("ch")) flagId = R.drawable.ch;
                else if (code.equals("sy")) flagId = R.drawable.sy;
                else if (code.equals("tw")) flagId = R.drawable.tw;
                else if (code.equals("tj")) flagId = R.drawable.tj;
                else if (code.equals("tz")) flagId = R.drawable.tz;
                else if (code.equals("th")) flagId = R.drawable.th;
                else if (code.equals("tl")) flagId = R.drawable.tl;
                else if (code.equals("tg")) flagId = R.drawable.tg;
                else if (code.equals("tk")) flagId = R.drawable.tk;
                else if (code.equals("to")) flagId = R.drawable.to;
                else if (code.equals("tt")) flagId = R.drawable.tt;
                else if (code.equals("tn")) flagId = R.drawable.tn;
                else if (code.equals("tr")) flagId = R.drawable.tr;
                else if (code.equals("tm")) flagId = R.drawable.tm;
                else if (code.equals("tc")) flagId = R.drawable.tc;
                else if (code.equals("tv")) flagId = R.drawable.tv;
                else if (code.equals("ug")) flagId = R.drawable.ug;
                else if (code.equals("ua")) flagId = R.drawable.ua;
                else if (code.equals("ae")) flagId = R.drawable.ae;
                else if (code.equals("gb")) flagId = R.drawable.gb;
                else if (code.equals("us")) flagId = R.drawable.us;
                else if (code.equals("um")) flagId = R.drawable.um;
                else if (code.equals("uy")) flagId = R.drawable.uy;
                else if (code.equals("uz")) flagId = R.drawable.uz;
                else if (code.equals("vu")) flagId = R.drawable.vu;
                else if (code.equals("ve")) flagId = R.drawable.ve;
                else if (code.equals("vn")) flagId = R.drawable.vn;
                else if (code.equals("vi")) flagId = R.drawable.vi;
                else if (code.equals("wf")) flagId = R.drawable.wf;
                else if (code.equals("eh")) flagId = R.drawable.eh;
                else if (code.equals("ye")) flagId = R.drawable.ye;
                else if (code.equals("zm")) flagId = R.drawable.zm;
                else if (code.equals("zw")) flagId = R.drawable.zw;
                else flagId = R.drawable.xx;

                // Logs the id the chain chose, before the name-based fallback below can change it.
                AppUtils.log("Ressource id found was " + flagId);

                // Only when the chain left 0, looks up the drawable named "xx" by name in this
                // app's package through Resources.getIdentifier, which itself returns 0 when no
                // resource has that name. This is the only statement that needs the context.
                if (flagId == 0) flagId = context.getResources().getIdentifier("xx", "drawable", context.getPackageName());

                // Logs the id after the fallback, so the two log lines together show whether the
                // fallback ran.
                AppUtils.log("Ressource id 2 found was " + flagId);
            }

            // Returns the cached id as an Integer; callers that need an int unbox it.
            return flagId;
        }
    }

    /**
     * Finds an entry by code, full name or short name. Entries for the current language are tried
     * first, then the default ("") table. If neither matches, it returns the "xx" world entry of
     * the current language. A null findIso throws.
     */
    public static CountryEntry findEntry(String findIso) {
        // Builds the tables lazily with a null context, so on this path detectCountry is skipped.
        // country and language keep whatever they already held, which is "" at start, and the
        // default table is then searched first.
        if (CountryHelper.entries.size() == 0) initEntries(null);

        // Lowercases the query once, so "DE", "De" and "de" all match code "de". The stored names
        // are lowercased per row in the tests below. Matching is whole-string equality, with no
        // prefix or substring search.
        findIso = findIso.toLowerCase();

        // First pass: only rows whose tag equals the current language, scanned in insertion order,
        // and the first hit wins. In the German table "Australien" is the short name of the
        // continent row "australia" and the full name of the country row "au"; the continent comes
        // first, so findEntry("australien") returns it. An empty query matches the first row with
        // an empty short name, which is the table's "xx" row.
        for (CountryEntry entry : CountryHelper.entries) {
            if (entry.language.equals(CountryHelper.language)
                    && (
                    entry.code.equals(findIso)
                            || entry.fullName.toLowerCase().equals(findIso)
                            || entry.shortName.toLowerCase().equals(findIso)
            )
                    ) {
                return entry;
            }
        }

        // Second pass over the default "" table. A name typed in English still resolves when
        // another language is active: with language "de", findEntry("Germany") misses every German
        // row and returns ("", "de", "Germany"). That row carries English names, so getDisplayName
        // shows "Germany", not "Deutschl.". When language is "", this pass repeats the first one.
        for (CountryEntry entry : CountryHelper.entries) {
            if (entry.language.equals("")
                    && (
                    entry.code.equals(findIso)
                            || entry.fullName.toLowerCase().equals(findIso)
                            || entry.shortName.toLowerCase().equals(findIso)
            )
                    ) {
                return entry;
            }
        }

        // Reached only when nothing matched: every table has an "xx" world entry, which the
        // passes above find for the current language.
        return findEntry("xx");
    }

    /**
     * Sets the shared rtl/ltr pair from the context's current configuration. The fields change
     * only here, so they reflect the configuration at the last call, not later changes. This
     * method does not depend on initEntries or detectCountry, and they do not depend on it.
     */
    public static void detectRtl(Context context) {
        // Configuration.getLayoutDirection exists from API 17 (JELLY_BEAN_MR1) on; older releases
        // take the else branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Only LAYOUT_DIRECTION_RTL turns rtl on; any other value counts as left-to-right.
            if (context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                rtl = true;
                ltr = false;
            } else {
                // Reached for LTR and for any direction other than RTL; both fields are written,
                // so a previous right-to-left result is cleared.
                rtl = false;
                ltr = true;
            }

            AppUtils.log("RTL is " + rtl);


        } else {
            AppUtils.log("Old mode: RTL is " + rtl);

            // Older releases read the direction from the boolean resource R.bool.is_rtl. The
            // resource system resolves that value for the context's configuration, so the flag can
            // differ per configuration.
            rtl = context.getResources().getBoolean(R.bool.is_rtl);
            // Derived from rtl, so the pair never disagrees on this branch either.
            ltr = !rtl;
        }
    }

    /**
     * Runs only while the list is empty, so repeated calls never add duplicate entries.
     */
    public static void initEntries(Context context) {
        // Logs country as it stands before any detection in this call; on the first call it is ""
        // unless detectCountry already ran.
        AppUtils.log("Country init: country is " + country);

        // Guard that makes later calls no-ops once any table is filled. Because of it, a context
        // passed to a later call neither rebuilds the tables nor reruns detectCountry. Only a
        // direct detectCountry call changes country and language after that.
        if (entries.size() != 0) return;

        // A null context, as passed by the lazy path in findEntry, skips detection, and the tables
        // are still built. The tables do not depend on country or language, since findEntry
        // filters by tag at lookup time.
        if (context != null) detectCountry(context);

        // Appends the four tables in a fixed order. findEntry filters by tag, so the order between
        // tables does not change which row it returns. Inside each table, the row order decides
        // which row wins when two rows share a lowercased name or code.
        initEntriesDe();
        initEntriesDefault();
        initEntriesId();
        initEntriesAr();
    }

    /**
     * Returns the detected region, stores it in country, and as a side effect sets language, which
     * decides the first search pass of findEntry. Keyboard.instance must be set before this call,
     * because getLocalizedString is called on it. language is assigned before the telephony
     * lookup, so it is set even on the early returns below.
     */
    public static String detectCountry(Context context) {
        // Lowercases the configuration locale's region, so a German-Austria locale gives "at"; a
        // locale without a region gives "".
        country = context.getResources().getConfiguration().locale.getCountry().toLowerCase();

        AppUtils.log("Country from Locale: " + country);
        // Reads the app's localized R.string.language value through the keyboard instance; the
        // next line keeps it only if it is one of the three non-default table tags.
        language = Keyboard.instance.getLocalizedString(R.string.language);
        // Any other value, such as "fr" or "en", becomes "", the tag of the English default table.
        // findEntry then searches only that table, once in each pass.
        if (!language.equals("de") && !language.equals("id") && !language.equals("ar")) language = "";


        TelephonyManager tm = null;
        // The service lookup and the SIM query share one try block, so any exception thrown by
        // either leaves country at the locale value from above; the catch only logs the exception.
        try {
            tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // getSystemService can return null when the telephony service is not available, so the
            // locale country is returned unchanged.
            if (tm == null) {
                AppUtils.log("Returning " + country);
                return country;
            }

            // A null or empty SIM country, as when there is no SIM, keeps the locale region; both
            // early returns give the same value the final return would.
            String tmCountry = tm.getSimCountryIso();
            if (tmCountry == null) return country;
            if (tmCountry.equals("")) return country;

            AppUtils.log("Country from tm: " + country);
            // A non-empty SIM country replaces the locale region and is stored exactly as
            // returned. Unlike the locale value, it is not passed through toLowerCase here.
            country = tmCountry;
        } catch (Exception e) {
            AppUtils.log("Country: Exception getting user ISO: " + e.toString());
        }

        return country;
    }

    /**
     * Returns the name of the default locale's language written in that language, e.g. "Deutsch"
     * for a German locale. It is independent of the static language field and is not limited to
     * the four table tags.
     */
    public static String getDisplayLanguage() {
        return Locale.getDefault().getDisplayLanguage();
    }

    /**
     * The lower-case ISO language code of a code or tag such as "de", "DE", "de-DE" or "pt_BR".
     */
    public static String getLanguageCode(String language) {
        // Underscores become hyphens because Locale.forLanguageTag parses only hyphen-separated
        // BCP 47 tags; "pt_BR" becomes "pt-BR", which yields "pt". A null argument throws at
        // replace.
        return Locale.forLanguageTag(language.replace('_', '-')).getLanguage();
    }

    /**
     * German table.
     */
    private static void initEntriesDe() {
        // Every table starts with its "xx" row, built without a short name. It is the row
        // findEntry falls back to for this language and the row an empty query returns here.
        // getFlagResource gives it R.drawable.xx. "der Welt" is 8 characters, so it displays
        // uncut.
        entries.add(new CountryEntry("de", "xx", "der Welt"));

        // The five continent rows use whole words as codes rather than two-letter codes.
        // getFlagResource tests these words before any country code and maps each to the drawable
        // of the same name.
        entries.add(new CountryEntry("de", "africa", "Afrika"));
        entries.add(new CountryEntry("de", "asia", "Asien"));
        entries.add(new CountryEntry("de", "europe", "Europa"));
        entries.add(new CountryEntry("de", "america", "Amerika"));
        // Displays "Australien". The 32-character full name "Australien, Ozeanien & Antarktis" is
        // only used for searching. Because this row precedes "au", the query "australien" resolves
        // to the continent, not the country.
        entries.add(new CountryEntry("de", "australia", "Australien", "Australien, Ozeanien & Antarktis"));

        // From here each row is a region with a two-letter code. Three-argument rows like this one
        // have no short label, so the full name is displayed, cut if longer than 16 characters.
        entries.add(new CountryEntry("de", "af", "Afghanistan"));
        // The stored "Ä" is matched case-insensitively: findEntry lowercases both sides, so the
        // query "ÄGYPTEN" becomes "ägypten" and finds this row.
        entries.add(new CountryEntry("de", "eg", "Ägypten"));
        // Both the short name "Alan Isl." and the full "Alan Insel" find this row; the short one
        // is what the popup shows.
        entries.add(new CountryEntry("de", "ax", "Alan Isl.", "Alan Insel"));
        entries.add(new CountryEntry("de", "al", "Albanien"));
        entries.add(new CountryEntry("de", "dz", "Algerien"));
        entries.add(new CountryEntry("de", "as", "Am. Samoa", "Amerikanisch Samoa"));
        entries.add(new CountryEntry("de", "ad", "Andorra"));
        entries.add(new CountryEntry("de", "ao", "Angola"));
        entries.add(new CountryEntry("de", "ai", "Anguilla"));
        entries.add(new CountryEntry("de", "aq", "Antarktis"));
        entries.add(new CountryEntry("de", "ag", "Antigua"));
        // "Äquatorialguinea" has exactly 16 characters and would display uncut. The short
        // "Äq.guinea" is still shown, because a non-empty short name always takes precedence in
        // getDisplayName.
        entries.add(new CountryEntry("de", "gq", "Äq.guinea", "Äquatorialguinea"));
        entries.add(new CountryEntry("de", "ar", "Argentinien"));
        entries.add(new CountryEntry("de", "am", "Armenien"));
        entries.add(new CountryEntry("de", "aw", "Aruba"));
        entries.add(new CountryEntry("de", "az", "Aserbaidschan"));
        entries.add(new CountryEntry("de", "et", "Äthiopien"));
        entries.add(new CountryEntry("de", "au", "Australien"));
        entries.add(new CountryEntry("de", "bs", "Bahamas"));
        entries.add(new CountryEntry("de", "bh", "Bahrain"));
        entries.add(new CountryEntry("de", "bd", "Bangladesch"));
        entries.add(new CountryEntry("de", "bb", "Barbados"));
        entries.add(new CountryEntry("de", "be", "Belgien"));
        entries.add(new CountryEntry("de", "bz", "Belize"));
        entries.add(new CountryEntry("de", "bj", "Benin"));
        entries.add(new CountryEntry("de", "bm", "Bermuda"));
        entries.add(new CountryEntry("de", "bt", "Bhutan"));
        entries.add(new CountryEntry("de", "bo", "Bolivien"));
        // The 23-character full name would be cut to "Bosnien und Herz…" if it were displayed. The
        // short "Bosnien H." is shown instead, and both strings remain searchable.
        entries.add(new CountryEntry("de", "ba", "Bosnien H.", "Bosnien und Herzegowina"));
        entries.add(new CountryEntry("de", "bw", "Botswana"));
        entries.add(new CountryEntry("de", "bv", "Bouvet Ins.", "Bouvet Insel"));
        entries.add(new CountryEntry("de", "br", "Brasilien"));
        entries.add(new CountryEntry("de", "vg", "Br. Virgin Isl.", "British Virgin Islands"));
        // The 18-character short name is displayed whole, since the 16-character cut applies only
        // to full names. The 30-character full name is for searching only.
        entries.add(new CountryEntry("de", "io", "Br. Ind. Oz. Terr.", "British Indian Ocean Territory"));
        entries.add(new CountryEntry("de", "bn", "Brunei", "Brunei Darussalam"));
        entries.add(new CountryEntry("de", "bg", "Bulgarien"));
        entries.add(new CountryEntry("de", "bf", "Burkina Faso"));
        entries.add(new CountryEntry("de", "bi", "Burundi"));
        entries.add(new CountryEntry("de", "kh", "Cambodia"));
        entries.add(new CountryEntry("de", "cm", "Cameroon"));
        entries.add(new CountryEntry("de", "cv", "Cape Verde"));
        entries.add(new CountryEntry("de", "ky", "Cayman Isl.", "Cayman Island"));
        entries.add(new CountryEntry("de", "cl", "Chile"));
        // No short name, 18 characters: getDisplayName returns "Volksrepubik Chi" followed by the
        // ellipsis. A search must use the complete stored string.
        entries.add(new CountryEntry("de", "cn", "Volksrepubik China"));
        entries.add(new CountryEntry("de", "cc", "Cocos Isl.", "Cocos Islands"));
        entries.add(new CountryEntry("de", "ck", "Cookinseln"));
        entries.add(new CountryEntry("de", "cr", "Costa Rica"));
        entries.add(new CountryEntry("de", "ci", "Elfenbeink.", "Elfenbeinküste"));
        entries.add(new CountryEntry("de", "dk", "Dänemark"));
        // The first "de" is the table tag and the second is the region code, held in separate
        // fields. With language "de", findEntry("de") returns this row, displayed as "Deutschl.".
        entries.add(new CountryEntry("de", "de", "Deutschl.", "Deutschland"));
        entries.add(new CountryEntry("de", "dj", "Djibouti"));
        entries.add(new CountryEntry("de", "dm", "Dominica"));
        // Displays "Dominik. R."; the full name is matched only as stored, after lowercasing.
        entries.add(new CountryEntry("de", "do", "Dominik. R.", "Domonikanische Republik"));
        entries.add(new CountryEntry("de", "ec", "Ecuador"));
        entries.add(new CountryEntry("de", "sv", "El Salvador"));
        entries.add(new CountryEntry("de", "er", "Eritrea"));
        entries.add(new CountryEntry("de", "ee", "Estland"));
        entries.add(new CountryEntry("de", "fk", "Falkland Isl.", "Falkland Island"));
        entries.add(new CountryEntry("de", "fo", "Faroe Isl.", "Faroe Island"));
        entries.add(new CountryEntry("de", "fj", "Fidschi"));
        entries.add(new CountryEntry("de", "fi", "Finnland"));
        entries.add(new CountryEntry("de", "fr", "Frankreich"));
        entries.add(new CountryEntry("de", "gf", "Fr. Guinea", "Französisch Guinea"));
        entries.add(new CountryEntry("de", "pf", "Fr. Polyn.", "Französisch Polynesien"));
        entries.add(new CountryEntry("de", "tf", "Fr. S. Terr.", "French Southern Territories"));
        entries.add(new CountryEntry("de", "ga", "Gabun"));
        entries.add(new CountryEntry("de", "gm", "Gambia"));
        entries.add(new CountryEntry("de", "ge", "Georgien"));
        entries.add(new CountryEntry("de", "gh", "Ghana"));
        entries.add(new CountryEntry("de", "gi", "Gibraltar"));
        entries.add(new CountryEntry("de", "gd", "Grenada"));
        entries.add(new CountryEntry("de", "gr", "Griechenl.", "Griechenland"));
        entries.add(new CountryEntry("de", "gl", "Grönland"));
        entries.add(new CountryEntry("de", "gt", "Guatemala"));
        entries.add(new CountryEntry("de", "gp", "Guadeloupe"));
        entries.add(new CountryEntry("de", "gu", "Guam"));
        entries.add(new CountryEntry("de", "gg", "Guernsey"));
        entries.add(new CountryEntry("de", "gn", "Guinea"));
        entries.add(new CountryEntry("de", "gw", "Guinea-Bissau"));
        entries.add(new CountryEntry("de", "gy", "Guyana"));
        entries.add(new CountryEntry("de", "ht", "Haiti"));
        entries.add(new CountryEntry("de", "hm", "Heard Island"));
        entries.add(new CountryEntry("de", "hk", "Hong Kong"));
        entries.add(new CountryEntry("de", "hn", "Honduras"));
        entries.add(new CountryEntry("de", "hu", "Ungarn"));
        entries.add(new CountryEntry("de", "is", "Island"));
        entries.add(new CountryEntry("de", "in", "Indien"));
        entries.add(new CountryEntry("de", "id", "Indonesien"));
        entries.add(new CountryEntry("de", "ir", "Iran"));
        entries.add(new CountryEntry("de", "iq", "Irak"));
        entries.add(new CountryEntry("de", "ie", "Irland"));
        entries.add(new CountryEntry("de", "im", "Isle of Man"));
        entries.add(new CountryEntry("de", "il", "Israel"));
        entries.add(new CountryEntry("de", "it", "Italien"));
        entries.add(new CountryEntry("de", "jm", "Jamaica"));
        entries.add(new CountryEntry("de", "jp", "Japan"));
        entries.add(new CountryEntry("de", "ye", "Jemen"));
        entries.add(new CountryEntry("de", "je", "Jersey"));
        entries.add(new CountryEntry("de", "jo", "Jordanien"));
        entries.add(new CountryEntry("de", "ca", "Kanada"));
        entries.add(new CountryEntry("de", "kz", "Kasachstan"));
        entries.add(new CountryEntry("de", "qa", "Katar"));
        entries.add(new CountryEntry("de", "ke", "Kenia"));
        entries.add(new CountryEntry("de", "ki", "Kiribati"));
        entries.add(new CountryEntry("de", "co", "Kolumbien"));
        entries.add(new CountryEntry("de", "km", "Komoren"));
        // Parentheses are part of the short name and compared literally. Since matching is
        // whole-string, the query "kongo" skips this row and finds the "cd" row below.
        entries.add(new CountryEntry("de", "cg", "Kongo (Brazz.)", "Kongo (Brazzaville)"));
        // Exact match on "kongo"; this row and the one above share the word, but only equal
        // strings match.
        entries.add(new CountryEntry("de", "cd", "Kongo"));
        entries.add(new CountryEntry("de", "hr", "Kroatien"));
        entries.add(new CountryEntry("de", "cu", "Kuba"));
        entries.add(new CountryEntry("de", "kw", "Kuwait"));
        entries.add(new CountryEntry("de", "kg", "Kyrgyzstan"));
        entries.add(new CountryEntry("de", "la", "Laos"));
        entries.add(new CountryEntry("de", "lv", "Lettland"));
        entries.add(new CountryEntry("de", "lb", "Libanon"));
        entries.add(new CountryEntry("de", "ls", "Lesotho"));
        entries.add(new CountryEntry("de", "lr", "Liberia"));
        entries.add(new CountryEntry("de", "ly", "Libyen"));
        entries.add(new CountryEntry("de", "li", "Liechtenstein"));
        entries.add(new CountryEntry("de", "lt", "Lithauen"));
        entries.add(new CountryEntry("de", "lu", "Luxemburg"));
        entries.add(new CountryEntry("de", "mo", "Macao"));
        entries.add(new CountryEntry("de", "mk", "Mazedonien"));
        entries.add(new CountryEntry("de", "mg", "Madagaskar"));
        entries.add(new CountryEntry("de", "mw", "Malawi"));
        entries.add(new CountryEntry("de", "my", "Malaysia"));
        entries.add(new CountryEntry("de", "mv", "Maldiven"));
        entries.add(new CountryEntry("de", "ml", "Mali"));
        entries.add(new CountryEntry("de", "mt", "Malta"));
        // The full name "Marshallinseln" (14 characters) would fit, but the short "Marshallin." is
        // shown because it is non-empty.
        entries.add(new CountryEntry("de", "mh", "Marshallin.", "Marshallinseln"));
        entries.add(new CountryEntry("de", "mq", "Martinique"));
        entries.add(new CountryEntry("de", "mr", "Mauretanien"));
        entries.add(new CountryEntry("de", "mu", "Mauritius"));
        entries.add(new CountryEntry("de", "yt", "Mayotte"));
        entries.add(new CountryEntry("de", "mx", "Mexiko"));
        entries.add(new CountryEntry("de", "fm", "Mikronesia"));
        entries.add(new CountryEntry("de", "md", "Moldawien"));
        entries.add(new CountryEntry("de", "mc", "Monaco"));
        entries.add(new CountryEntry("de", "mn", "Mongolei"));
        entries.add(new CountryEntry("de", "me", "Montenegro"));
        entries.add(new CountryEntry("de", "ms", "Montserrat"));
        entries.add(new CountryEntry("de", "ma", "Morocco"));
        entries.add(new CountryEntry("de", "mz", "Mosambik"));
        entries.add(new CountryEntry("de", "mm", "Myanmar"));
        entries.add(new CountryEntry("de", "na", "Namibia"));
        entries.add(new CountryEntry("de", "nr", "Nauru"));
        entries.add(new CountryEntry("de", "np", "Nepal"));
        entries.add(new CountryEntry("de", "nl", "Niederlande"));
        // English names stored in the German table, like "Netherlands Antilles", are matched in
        // the German first pass. The same query then returns this German row, not the default one.
        entries.add(new CountryEntry("de", "an", "Netherl. Antilles", "Netherlands Antilles"));
        entries.add(new CountryEntry("de", "nc", "New Caledonia"));
        entries.add(new CountryEntry("de", "nz", "Neuseeland"));
        entries.add(new CountryEntry("de", "ni", "Nicaragua"));
        // "Niger" and "Nigeria" do not collide: the query "niger" equals only this row's name, so
        // it returns "ne", and "nigeria" returns "ng".
        entries.add(new CountryEntry("de", "ne", "Niger"));
        entries.add(new CountryEntry("de", "ng", "Nigeria"));
        entries.add(new CountryEntry("de", "nu", "Niue"));
        entries.add(new CountryEntry("de", "nf", "Norfolk Isl.", "Norfolk Island"));
        // The 18-character short name "N. Mariana Islands" shows uncut; the 24-character full name
        // is only searchable.
        entries.add(new CountryEntry("de", "mp", "N. Mariana Islands", "Northern Mariana Islands"));
        entries.add(new CountryEntry("de", "kp", "Nordkorea"));
        entries.add(new CountryEntry("de", "no", "Norwegen"));
        entries.add(new CountryEntry("de", "om", "Oman"));
        entries.add(new CountryEntry("de", "at", "Österreich"));
        entries.add(new CountryEntry("de", "um", "Outlying Isl.", "Outlying Islands"));
        entries.add(new CountryEntry("de", "pk", "Pakistan"));
        entries.add(new CountryEntry("de", "pw", "Palau"));
        entries.add(new CountryEntry("de", "ps", "Palästina"));
        entries.add(new CountryEntry("de", "pa", "Panama"));
        entries.add(new CountryEntry("de", "pg", "Papua-N.", "Papua-Neuguinea"));
        entries.add(new CountryEntry("de", "py", "Paraguay"));
        entries.add(new CountryEntry("de", "pe", "Peru"));
        entries.add(new CountryEntry("de", "ph", "Philippinen"));
        entries.add(new CountryEntry("de", "pn", "Pitcairn"));
        entries.add(new CountryEntry("de", "pl", "Polen"));
        entries.add(new CountryEntry("de", "pt", "Portugal"));
        entries.add(new CountryEntry("de", "pr", "Puerto Rico"));
        entries.add(new CountryEntry("de", "re", "Réunion"));
        entries.add(new CountryEntry("de", "ro", "Rumänien"));
        entries.add(new CountryEntry("de", "ru", "Russland"));
        entries.add(new CountryEntry("de", "rw", "Ruanda"));
        entries.add(new CountryEntry("de", "bl", "St-Barthélemy"));
        entries.add(new CountryEntry("de", "sh", "St Helena"));
        // No short name and 18 characters, so the popup shows "St Kitts and Nev…". The same cut
        // happens to this name in the default table.
        entries.add(new CountryEntry("de", "kn", "St Kitts and Nevis"));
        entries.add(new CountryEntry("de", "lc", "St Lucia"));
        entries.add(new CountryEntry("de", "mf", "St-Martin (Fr.)"));
        entries.add(new CountryEntry("de", "pm", "St Pierre"));
        entries.add(new CountryEntry("de", "vc", "St Vincent"));
        entries.add(new CountryEntry("de", "zm", "Sambia"));
        entries.add(new CountryEntry("de", "ws", "Samoa"));
        entries.add(new CountryEntry("de", "sm", "San Marino"));
        entries.add(new CountryEntry("de", "st", "Sao Tome"));
        entries.add(new CountryEntry("de", "sa", "Saudi-Arabien"));
        entries.add(new CountryEntry("de", "sn", "Senegal"));
        entries.add(new CountryEntry("de", "rs", "Serbien"));
        entries.add(new CountryEntry("de", "sc", "Seychellen"));
        entries.add(new CountryEntry("de", "sl", "Sierra Leone"));
        entries.add(new CountryEntry("de", "zw", "Simbabwe"));
        entries.add(new CountryEntry("de", "sg", "Singapore"));
        entries.add(new CountryEntry("de", "sk", "Slovakei"));
        entries.add(new CountryEntry("de", "si", "Slovenien"));
        entries.add(new CountryEntry("de", "sb", "Salomonen"));
        entries.add(new CountryEntry("de", "so", "Somalia"));
        entries.add(new CountryEntry("de", "za", "Südafrika"));
        entries.add(new CountryEntry("de", "gs", "S. Georgia", "South Georgia"));
        entries.add(new CountryEntry("de", "ss", "Südsudan"));
        entries.add(new CountryEntry("de", "es", "Spanien"));
        entries.add(new CountryEntry("de", "lk", "Sri Lanka"));
        entries.add(new CountryEntry("de", "sd", "Sudan"));
        entries.add(new CountryEntry("de", "kr", "Südkorea"));
        entries.add(new CountryEntry("de", "sr", "Suriname"));
        entries.add(new CountryEntry("de", "sj", "Svalbard Isl.", "Svalbard Island"));
        entries.add(new CountryEntry("de", "sz", "Swaziland"));
        entries.add(new CountryEntry("de", "se", "Schweden"));
        entries.add(new CountryEntry("de", "ch", "Schweiz"));
        entries.add(new CountryEntry("de", "sy", "Syrien"));
        entries.add(new CountryEntry("de", "tw", "Taiwan"));
        entries.add(new CountryEntry("de", "tj", "Tadschik.", "Tadschikistan"));
        entries.add(new CountryEntry("de", "tz", "Tansania"));
        entries.add(new CountryEntry("de", "th", "Thailand"));
        entries.add(new CountryEntry("de", "tl", "Timor-Leste"));
        entries.add(new CountryEntry("de", "tg", "Togo"));
        entries.add(new CountryEntry("de", "tk", "Tokelau"));
        entries.add(new CountryEntry("de", "to", "Tonga"));
        entries.add(new CountryEntry("de", "tt", "Trinidad"));
        entries.add(new CountryEntry("de", "td", "Tschad"));
        entries.add(new CountryEntry("de", "cz", "Tschechien"));
        entries.add(new CountryEntry("de", "tn", "Tunesien"));
        entries.add(new CountryEntry("de", "tr", "Türkei"));
        entries.add(new CountryEntry("de", "tm", "Turkmenistan"));
        entries.add(new CountryEntry("de", "tc", "Turks Isl.", "Turks Islands"));
        entries.add(new CountryEntry("de", "tv", "Tuvalu"));
        entries.add(new CountryEntry("de", "ug", "Uganda"));
        entries.add(new CountryEntry("de", "ua", "Ukraine"));
        // "UK" is displayed and also searchable. Since no row has code "uk", the query "uk"
        // reaches this row only through its short name.
        entries.add(new CountryEntry("de", "gb", "UK", "Vereinigtes Königreich"));
        // Three-character full name, shown as is; the query "usa" matches it through the fullName
        // test.
        entries.add(new CountryEntry("de", "us", "USA"));
        entries.add(new CountryEntry("de", "vi", "US Virgin Isl.", "US Virgin Islands"));
        entries.add(new CountryEntry("de", "uy", "Uruguay"));
        entries.add(new CountryEntry("de", "uz", "Uzbekistan"));
        entries.add(new CountryEntry("de", "vu", "Vanuatu"));
        entries.add(new CountryEntry("de", "va", "Vatikan"));
        entries.add(new CountryEntry("de", "ve", "Venezuela"));
        // Short "Ver. Ar. Emir." is displayed; the 26-character full name would otherwise be cut.
        entries.add(new CountryEntry("de", "ae", "Ver. Ar. Emir.", "Vereinte Arabische Emirate"));
        entries.add(new CountryEntry("de", "vn", "Vietnam"));
        entries.add(new CountryEntry("de", "wf", "Wallis  Isl.", "Wallis Island"));
        entries.add(new CountryEntry("de", "eh", "Westsahara"));
        entries.add(new CountryEntry("de", "cx", "Weihnachts.", "Weihnachtsinseln"));
        // toLowerCase keeps "ß", so only a query containing "ß" matches. "WEISSRUSSLAND"
        // lowercases to "weissrussland" and finds nothing here.
        entries.add(new CountryEntry("de", "by", "Weißrussl.", "Weißrussland"));
        entries.add(new CountryEntry("de", "cf", "Zentralafr.", "Zentralafrika"));
        // Last German row. Codes missing from this table are still resolved by the default-table
        // pass in findEntry.
        entries.add(new CountryEntry("de", "cy", "Zypern"));
    }

    /**
     * Default table, tagged "". It is searched second in every lookup, and first as well when
     * language is "". Its rows are what non-German, non-Indonesian, non-Arabic users see.
     */
    private static void initEntriesDefault() {
        // The default "xx" row that findEntry("xx") returns when language is "". "the world" is 9
        // characters and displays uncut.
        entries.add(new CountryEntry("", "xx", "the world"));

        entries.add(new CountryEntry("", "africa", "Africa"));
        entries.add(new CountryEntry("", "asia", "Asia"));
        entries.add(new CountryEntry("", "europe", "Europe"));
        entries.add(new CountryEntry("", "america", "America"));
        // Displays "Australia". As in the German table, this continent row precedes "au", so the
        // query "australia" returns the continent.
        entries.add(new CountryEntry("", "australia", "Australia", "Australia, Oceania & Antarctica"));

        entries.add(new CountryEntry("", "af", "Afghanistan"));
        entries.add(new CountryEntry("", "ax", "Alan Isl.", "Alan Island"));
        entries.add(new CountryEntry("", "al", "Albania"));
        entries.add(new CountryEntry("", "dz", "Algeria"));
        entries.add(new CountryEntry("", "as", "Am. Samoa", "American Samoa"));
        entries.add(new CountryEntry("", "ad", "Andorra"));
        entries.add(new CountryEntry("", "ao", "Angola"));
        entries.add(new CountryEntry("", "ai", "Anguilla"));
        entries.add(new CountryEntry("", "aq", "Antarctica"));
        entries.add(new CountryEntry("", "ag", "Antigua"));
        entries.add(new CountryEntry("", "ar", "Argentina"));
        entries.add(new CountryEntry("", "am", "Armenia"));
        entries.add(new CountryEntry("", "aw", "Aruba"));
        entries.add(new CountryEntry("", "au", "Australia"));
        entries.add(new CountryEntry("", "at", "Austria"));
        entries.add(new CountryEntry("", "az", "Azerbaijan"));
        entries.add(new CountryEntry("", "bs", "Bahamas"));
        entries.add(new CountryEntry("", "bh", "Bahrain"));
        entries.add(new CountryEntry("", "bd", "Bangladesh"));
        entries.add(new CountryEntry("", "bb", "Barbados"));
        entries.add(new CountryEntry("", "by", "Belarus"));
        entries.add(new CountryEntry("", "be", "Belgium"));
        entries.add(new CountryEntry("", "bz", "Belize"));
        entries.add(new CountryEntry("", "bj", "Benin"));
        entries.add(new CountryEntry("", "bm", "Bermuda"));
        entries.add(new CountryEntry("", "bt", "Bhutan"));
        entries.add(new CountryEntry("", "bo", "Bolivia"));
        entries.add(new CountryEntry("", "ba", "Bosnia H.", "Bosnia and Herzegovina"));
        entries.add(new CountryEntry("", "bw", "Botswana"));
        entries.add(new CountryEntry("", "bv", "Bouvet Isl.", "Bouvet Island"));
        entries.add(new CountryEntry("", "br", "Brazil"));
        entries.add(new CountryEntry("", "vg", "Br. Virgin Isl.", "British Virgin Islands"));
        entries.add(new CountryEntry("", "io", "Br. Ind. Oz. Terr.", "British Indian Ocean Territory"));
        // Displays "Brunei D."; the full "Brunei Democracy" is exactly 16 characters and would
        // also fit uncut.
        entries.add(new CountryEntry("", "bn", "Brunei D.", "Brunei Democracy"));
        entries.add(new CountryEntry("", "bg", "Bulgaria"));
        entries.add(new CountryEntry("", "bf", "Burkina Faso"));
        entries.add(new CountryEntry("", "bi", "Burundi"));
        entries.add(new CountryEntry("", "kh", "Cambodia"));
        entries.add(new CountryEntry("", "cm", "Cameroon"));
        entries.add(new CountryEntry("", "ca", "Canada"));
        entries.add(new CountryEntry("", "cv", "Cape Verde"));
        entries.add(new CountryEntry("", "ky", "Cayman Isl.", "Cayman Island"));
        // The short name "Central Afr. R." (15 characters) is displayed; the 24-character full
        // name would be cut.
        entries.add(new CountryEntry("", "cf", "Central Afr. R.", "Central African Republic"));
        entries.add(new CountryEntry("", "td", "Chad"));
        entries.add(new CountryEntry("", "cl", "Chile"));
        entries.add(new CountryEntry("", "cn", "China"));
        entries.add(new CountryEntry("", "cx", "Christmas Isl.", "Christmas Islands"));
        entries.add(new CountryEntry("", "cc", "Cocos Isl.", "Cocos Islands"));
        entries.add(new CountryEntry("", "co", "Colombia"));
        entries.add(new CountryEntry("", "km", "Comoros"));
        entries.add(new CountryEntry("", "cg", "Congo (Brazz.)", "Congo (Brazzaville)"));
        entries.add(new CountryEntry("", "cd", "Congo"));
        entries.add(new CountryEntry("", "ck", "Cook Isl."));
        entries.add(new CountryEntry("", "cr", "Costa Rica"));
        entries.add(new CountryEntry("", "hr", "Croatia"));
        entries.add(new CountryEntry("", "cu", "Cuba"));
        entries.add(new CountryEntry("", "cy", "Cyprus"));
        // "Czech Rep." is a full name without a short label; at 10 characters it displays as is.
        entries.add(new CountryEntry("", "cz", "Czech Rep."));
        entries.add(new CountryEntry("", "dk", "Denmark"));
        entries.add(new CountryEntry("", "dj", "Djibouti"));
        entries.add(new CountryEntry("", "dm", "Dominica"));
        entries.add(new CountryEntry("", "do", "Dominican Rep."));
        entries.add(new CountryEntry("", "ec", "Ecuador"));
        entries.add(new CountryEntry("", "eg", "Egypt"));
        entries.add(new CountryEntry("", "sv", "El Salvador"));
        entries.add(new CountryEntry("", "ci", "Ivory C.", "Ivory Coast"));
        entries.add(new CountryEntry("", "gq", "Equat. Guinea"));
        entries.add(new CountryEntry("", "er", "Eritrea"));
        entries.add(new CountryEntry("", "ee", "Estonia"));
        entries.add(new CountryEntry("", "et", "Ethiopia"));
        entries.add(new CountryEntry("", "fk", "Falkland Isl.", "Falkland Island"));
        entries.add(new CountryEntry("", "fo", "Faroe Isl.", "Faroe Island"));
        entries.add(new CountryEntry("", "fj", "Fiji"));
        entries.add(new CountryEntry("", "fi", "Finland"));
        entries.add(new CountryEntry("", "fr", "France"));
        entries.add(new CountryEntry("", "gf", "French Guiana"));
        // Exactly 16 characters, the longest full name that getDisplayName leaves uncut.
        entries.add(new CountryEntry("", "pf", "French Polynesia"));
        entries.add(new CountryEntry("", "tf", "French S. Terr.", "French Southern Territories"));
        entries.add(new CountryEntry("", "ga", "Gabon"));
        entries.add(new CountryEntry("", "gm", "Gambia"));
        entries.add(new CountryEntry("", "ge", "Georgia"));
        // The row reached by English queries while another language is active, for example
        // findEntry("germany") under "de" or "id".
        entries.add(new CountryEntry("", "de", "Germany"));
        entries.add(new CountryEntry("", "gh", "Ghana"));
        entries.add(new CountryEntry("", "gi", "Gibraltar"));
        entries.add(new CountryEntry("", "gr", "Greece"));
        entries.add(new CountryEntry("", "gl", "Greenland"));
        entries.add(new CountryEntry("", "gd", "Grenada"));
        entries.add(new CountryEntry("", "gp", "Guadeloupe"));
        entries.add(new CountryEntry("", "gu", "Guam"));
        entries.add(new CountryEntry("", "gt", "Guatemala"));
        entries.add(new CountryEntry("", "gg", "Guernsey"));
        entries.add(new CountryEntry("", "gn", "Guinea"));
        entries.add(new CountryEntry("", "gw", "Guinea-Bissau"));
        entries.add(new CountryEntry("", "gy", "Guyana"));
        entries.add(new CountryEntry("", "ht", "Haiti"));
        entries.add(new CountryEntry("", "hm", "Heard Island"));
        entries.add(new CountryEntry("", "hk", "Hong Kong"));
        entries.add(new CountryEntry("", "hn", "Honduras"));
        entries.add(new CountryEntry("", "hu", "Hungary"));
        entries.add(new CountryEntry("", "is", "Iceland"));
        entries.add(new CountryEntry("", "in", "India"));
        // Code "id" here and the Indonesian table tag "id" are the same letters in different
        // fields. The tag is compared with language, the code with the query.
        entries.add(new CountryEntry("", "id", "Indonesia"));
        entries.add(new CountryEntry("", "ir", "Iran"));
        entries.add(new CountryEntry("", "iq", "Iraq"));
        entries.add(new CountryEntry("", "ie", "Ireland"));
        entries.add(new CountryEntry("", "im", "Isle of Man"));
        entries.add(new CountryEntry("", "il", "Israel"));
        entries.add(new CountryEntry("", "it", "Italy"));
        entries.add(new CountryEntry("", "jm", "Jamaica"));
        entries.add(new CountryEntry("", "jp", "Japan"));
        entries.add(new CountryEntry("", "je", "Jersey"));
        entries.add(new CountryEntry("", "jo", "Jordan"));
        entries.add(new CountryEntry("", "kz", "Kazakhstan"));
        entries.add(new CountryEntry("", "ke", "Kenya"));
        entries.add(new CountryEntry("", "ki", "Kiribati"));
        // 17 characters with no short name, so it is shown as "Korea, Democrati…".
        entries.add(new CountryEntry("", "kp", "Korea, Democratic"));
        // The query "korea" matches this row only; the row above is found only by its complete
        // name.
        entries.add(new CountryEntry("", "kr", "Korea"));
        entries.add(new CountryEntry("", "kw", "Kuwait"));
        entries.add(new CountryEntry("", "kg", "Kyrgyzstan"));
        entries.add(new CountryEntry("", "la", "Lao PDR"));
        entries.add(new CountryEntry("", "lv", "Latvia"));
        entries.add(new CountryEntry("", "lb", "Lebanon"));
        entries.add(new CountryEntry("", "ls", "Lesotho"));
        entries.add(new CountryEntry("", "lr", "Liberia"));
        entries.add(new CountryEntry("", "ly", "Libya"));
        entries.add(new CountryEntry("", "li", "Liechtenstein"));
        entries.add(new CountryEntry("", "lt", "Lithuania"));
        entries.add(new CountryEntry("", "lu", "Luxembourg"));
        entries.add(new CountryEntry("", "mo", "Macao"));
        entries.add(new CountryEntry("", "mk", "Macedonia"));
        entries.add(new CountryEntry("", "mg", "Madagascar"));
        entries.add(new CountryEntry("", "mw", "Malawi"));
        entries.add(new CountryEntry("", "my", "Malaysia"));
        entries.add(new CountryEntry("", "mv", "Maldives"));
        entries.add(new CountryEntry("", "ml", "Mali"));
        entries.add(new CountryEntry("", "mt", "Malta"));
        entries.add(new CountryEntry("", "mh", "Marshall Isl.", "Marshall Islands"));
        entries.add(new CountryEntry("", "mq", "Martinique"));
        entries.add(new CountryEntry("", "mr", "Mauritania"));
        entries.add(new CountryEntry("", "mu", "Mauritius"));
        entries.add(new CountryEntry("", "yt", "Mayotte"));
        entries.add(new CountryEntry("", "mx", "Mexico"));
        entries.add(new CountryEntry("", "fm", "Micronesia"));
        entries.add(new CountryEntry("", "md", "Moldova"));
        entries.add(new CountryEntry("", "mc", "Monaco"));
        entries.add(new CountryEntry("", "mn", "Mongolia"));
        entries.add(new CountryEntry("", "me", "Montenegro"));
        entries.add(new CountryEntry("", "ms", "Montserrat"));
        entries.add(new CountryEntry("", "ma", "Morocco"));
        entries.add(new CountryEntry("", "mz", "Mozambique"));
        entries.add(new CountryEntry("", "mm", "Myanmar"));
        entries.add(new CountryEntry("", "na", "Namibia"));
        entries.add(new CountryEntry("", "nr", "Nauru"));
        entries.add(new CountryEntry("", "np", "Nepal"));
        entries.add(new CountryEntry("", "nl", "Netherlands"));
        // Same strings as the German "an" row. Under language "de" that German row wins, because
        // the first pass runs before this table.
        entries.add(new CountryEntry("", "an", "Netherl. Antilles", "Netherlands Antilles"));
        entries.add(new CountryEntry("", "nc", "New Caledonia"));
        entries.add(new CountryEntry("", "nz", "New Zealand"));
        entries.add(new CountryEntry("", "ni", "Nicaragua"));
        entries.add(new CountryEntry("", "ne", "Niger"));
        entries.add(new CountryEntry("", "ng", "Nigeria"));
        entries.add(new CountryEntry("", "nu", "Niue"));
        entries.add(new CountryEntry("", "nf", "Norfolk Isl.", "Norfolk Island"));
        // The short name is longer than 16 characters and still shows uncut, like every short
        // name.
        entries.add(new CountryEntry("", "mp", "N. Mariana Islands", "Northern Mariana Islands"));
        entries.add(new CountryEntry("", "no", "Norway"));
        entries.add(new CountryEntry("", "om", "Oman"));
        entries.add(new CountryEntry("", "um", "Outlying Isl.", "Outlying Islands"));
        entries.add(new CountryEntry("", "pk", "Pakistan"));
        entries.add(new CountryEntry("", "pw", "Palau"));
        entries.add(new CountryEntry("", "ps", "Palestina"));
        entries.add(new CountryEntry("", "pa", "Panama"));
        entries.add(new CountryEntry("", "pg", "Papua N. Guinea", "Papua New Guinea"));
        entries.add(new CountryEntry("", "py", "Paraguay"));
        entries.add(new CountryEntry("", "pe", "Peru"));
        entries.add(new CountryEntry("", "ph", "Philippines"));
        entries.add(new CountryEntry("", "pn", "Pitcairn"));
        entries.add(new CountryEntry("", "pl", "Poland"));
        entries.add(new CountryEntry("", "pt", "Portugal"));
        entries.add(new CountryEntry("", "pr", "Puerto Rico"));
        entries.add(new CountryEntry("", "qa", "Qatar"));
        entries.add(new CountryEntry("", "re", "Réunion"));
        entries.add(new CountryEntry("", "ro", "Romania"));
        entries.add(new CountryEntry("", "ru", "Russia"));
        entries.add(new CountryEntry("", "rw", "Rwanda"));
        entries.add(new CountryEntry("", "bl", "St-Barthélemy"));
        entries.add(new CountryEntry("", "sh", "St Helena"));
        // Cut to "St Kitts and Nev…" for display, because it is 18 characters and has no short
        // label.
        entries.add(new CountryEntry("", "kn", "St Kitts and Nevis"));
        entries.add(new CountryEntry("", "lc", "St Lucia"));
        entries.add(new CountryEntry("", "mf", "St-Martin (Fr.)"));
        entries.add(new CountryEntry("", "pm", "St Pierre"));
        entries.add(new CountryEntry("", "vc", "St Vincent"));
        entries.add(new CountryEntry("", "ws", "Samoa"));
        entries.add(new CountryEntry("", "sm", "San Marino"));
        entries.add(new CountryEntry("", "st", "Sao Tome"));
        entries.add(new CountryEntry("", "sa", "Saudi Arabia"));
        entries.add(new CountryEntry("", "sn", "Senegal"));
        entries.add(new CountryEntry("", "rs", "Serbia"));
        entries.add(new CountryEntry("", "sc", "Seychelles"));
        entries.add(new CountryEntry("", "sl", "Sierra Leone"));
        entries.add(new CountryEntry("", "sg", "Singapore"));
        entries.add(new CountryEntry("", "sk", "Slovakia"));
        entries.add(new CountryEntry("", "si", "Slovenia"));
        entries.add(new CountryEntry("", "sb", "Solomon Isl.", "Solomon Islands"));
        entries.add(new CountryEntry("", "so", "Somalia"));
        // Displays "S. Africa"; queries may use either "s. africa" or "south africa".
        entries.add(new CountryEntry("", "za", "S. Africa", "South Africa"));
        entries.add(new CountryEntry("", "gs", "S. Georgia", "South Georgia"));
        entries.add(new CountryEntry("", "ss", "S. Sudan", "South Sudan"));
        entries.add(new CountryEntry("", "es", "Spain"));
        entries.add(new CountryEntry("", "lk", "Sri Lanka"));
        entries.add(new CountryEntry("", "sd", "Sudan"));
        entries.add(new CountryEntry("", "sr", "Suriname"));
        entries.add(new CountryEntry("", "sj", "Svalbard Isl.", "Svalbard Island"));
        entries.add(new CountryEntry("", "sz", "Swaziland"));
        entries.add(new CountryEntry("", "se", "Sweden"));
        entries.add(new CountryEntry("", "ch", "Switzerland"));
        entries.add(new CountryEntry("", "sy", "Syria"));
        entries.add(new CountryEntry("", "tw", "Taiwan"));
        entries.add(new CountryEntry("", "tj", "Tajikistan"));
        entries.add(new CountryEntry("", "tz", "Tanzania"));
        entries.add(new CountryEntry("", "th", "Thailand"));
        entries.add(new CountryEntry("", "tl", "Timor-Leste"));
        entries.add(new CountryEntry("", "tg", "Togo"));
        entries.add(new CountryEntry("", "tk", "Tokelau"));
        entries.add(new CountryEntry("", "to", "Tonga"));
        entries.add(new CountryEntry("", "tt", "Trinidad"));
        entries.add(new CountryEntry("", "tn", "Tunisia"));
        entries.add(new CountryEntry("", "tr", "Turkey"));
        entries.add(new CountryEntry("", "tm", "Turkmenistan"));
        entries.add(new CountryEntry("", "tc", "Turks Isl.", "Turks Islands"));
        entries.add(new CountryEntry("", "tv", "Tuvalu"));
        entries.add(new CountryEntry("", "ug", "Uganda"));
        entries.add(new CountryEntry("", "ua", "Ukraine"));
        // Short "Un. Arab Emir." (14 characters) replaces the 20-character full name in the popup.
        entries.add(new CountryEntry("", "ae", "Un. Arab Emir.", "United Arab Emirates"));
        // With language "" or any language whose table lacks the string "uk", findEntry("uk")
        // returns this row through its short name.
        entries.add(new CountryEntry("", "gb", "UK", "United Kingdom"));
        entries.add(new CountryEntry("", "us", "USA"));
        entries.add(new CountryEntry("", "vi", "US Virgin Isl.", "US Virgin Islands"));
        entries.add(new CountryEntry("", "uy", "Uruguay"));
        entries.add(new CountryEntry("", "uz", "Uzbekistan"));
        entries.add(new CountryEntry("", "vu", "Vanuatu"));
        entries.add(new CountryEntry("", "va", "Vatican"));
        entries.add(new CountryEntry("", "ve", "Venezuela"));
        // Stored as "Viet Nam", so the query "vietnam" does not match here. It does match the
        // Indonesian and German rows when those tables are searched.
        entries.add(new CountryEntry("", "vn", "Viet Nam"));
        entries.add(new CountryEntry("", "wf", "Wallis  Isl.", "Wallis Island"));
        entries.add(new CountryEntry("", "eh", "W. Sahara", "Western Sahara"));
        entries.add(new CountryEntry("", "ye", "Yemen"));
        entries.add(new CountryEntry("", "zm", "Zambia"));
        // Last default row. Rows for the same code in other tables resolve their flags
        // independently of this one.
        entries.add(new CountryEntry("", "zw", "Zimbabwe"));
    }

    /**
     * Indonesian table, tagged "id". It is searched first only when detectCountry set language to
     * "id".
     */
    private static void initEntriesId() {
        // Indonesian "xx" row. It is the fallback for language "id" and is what findEntry("")
        // returns under that language.
        entries.add(new CountryEntry("id", "xx", "di dunia"));

        entries.add(new CountryEntry("id", "africa", "Afrika"));
        entries.add(new CountryEntry("id", "asia", "Asia"));
        entries.add(new CountryEntry("id", "europe", "Eropa"));
        entries.add(new CountryEntry("id", "america", "Amerika"));
        // Same continent-before-country order as the other tables, so the query "australia"
        // returns this row rather than "au" further down.
        entries.add(new CountryEntry("id", "australia", "Australia", "Australia, Oseania & Antarktica"));

        entries.add(new CountryEntry("id", "af", "Afganistan"));
        entries.add(new CountryEntry("id", "ax", "Alan Isl.", "Alan Island"));
        entries.add(new CountryEntry("id", "al", "Albania"));
        entries.add(new CountryEntry("id", "dz", "Aljazair"));
        entries.add(new CountryEntry("id", "as", "Samoa Am.", "Samoa Amerika"));
        entries.add(new CountryEntry("id", "ad", "Andorra"));
        entries.add(new CountryEntry("id", "ao", "Angola"));
        entries.add(new CountryEntry("id", "ai", "Anguilla"));
        entries.add(new CountryEntry("id", "aq", "Antarktika"));
        entries.add(new CountryEntry("id", "ag", "Antigua"));
        entries.add(new CountryEntry("id", "ar", "Argentina"));
        entries.add(new CountryEntry("id", "am", "Armenia"));
        entries.add(new CountryEntry("id", "aw", "Aruba"));
        entries.add(new CountryEntry("id", "au", "Australia"));
        entries.add(new CountryEntry("id", "at", "Austria"));
        entries.add(new CountryEntry("id", "az", "Azerbaijan"));
        entries.add(new CountryEntry("id", "bs", "Bahama"));
        entries.add(new CountryEntry("id", "bh", "Bahrain"));
        entries.add(new CountryEntry("id", "bd", "Bangladesh"));
        entries.add(new CountryEntry("id", "bb", "Barbados"));
        entries.add(new CountryEntry("id", "by", "Belarus"));
        entries.add(new CountryEntry("id", "be", "Belgia"));
        entries.add(new CountryEntry("id", "bz", "Belize"));
        entries.add(new CountryEntry("id", "bj", "Benin"));
        entries.add(new CountryEntry("id", "bm", "Bermuda"));
        entries.add(new CountryEntry("id", "bt", "Bhutan"));
        entries.add(new CountryEntry("id", "bo", "Bolivia"));
        entries.add(new CountryEntry("id", "ba", "Bosnia H.", "Bosnia dan Herzegovina"));
        entries.add(new CountryEntry("id", "bw", "Botswana"));
        entries.add(new CountryEntry("id", "bv", "Bouvet Isl.", "Bouvet Island"));
        entries.add(new CountryEntry("id", "br", "Brasil"));
        // The short "K. Virgin" is displayed. The 30-character full name would be cut after
        // "Kepulauan Virgin" if it were shown.
        entries.add(new CountryEntry("id", "vg", "K. Virgin", "Kepulauan Virgin Britania Raya"));
        entries.add(new CountryEntry("id", "io", "Br. Ind. Oz. Terr.", "British Indian Ocean Territory"));
        entries.add(new CountryEntry("id", "bn", "Brunei"));
        entries.add(new CountryEntry("id", "bg", "Bulgaria"));
        entries.add(new CountryEntry("id", "bf", "Burkina Faso"));
        entries.add(new CountryEntry("id", "bi", "Burundi"));
        entries.add(new CountryEntry("id", "kh", "Kamboja"));
        entries.add(new CountryEntry("id", "cm", "Kamerun"));
        entries.add(new CountryEntry("id", "ca", "Kanada"));
        entries.add(new CountryEntry("id", "cv", "T. Verde", "Tanjung Verde"));
        entries.add(new CountryEntry("id", "ky", "Cayman Isl.", "Cayman Island"));
        entries.add(new CountryEntry("id", "cf", "Afrika T.", "Afrika Tengah"));
        entries.add(new CountryEntry("id", "td", "Chad"));
        entries.add(new CountryEntry("id", "cl", "Chili"));
        entries.add(new CountryEntry("id", "cn", "Tiongkok"));
        entries.add(new CountryEntry("id", "cx", "P. Natal", "Pulau Natal"));
        entries.add(new CountryEntry("id", "cc", "K. Cocos", "Kepulauan Cocos"));
        entries.add(new CountryEntry("id", "co", "Kolombia"));
        entries.add(new CountryEntry("id", "km", "Komoro"));
        entries.add(new CountryEntry("id", "cg", "R. Kongo", "Republik Kongo"));
        // The short "KD. Kongo" shows; "kongo" alone does not match here because both names
        // contain more words.
        entries.add(new CountryEntry("id", "cd", "KD. Kongo", "Republik Demokratik Kongo"));
        entries.add(new CountryEntry("id", "ck", "K. Cook", "Kepulauan Cook"));
        entries.add(new CountryEntry("id", "cr", "Kosta Rika"));
        entries.add(new CountryEntry("id", "hr", "Kroasia"));
        entries.add(new CountryEntry("id", "cu", "Kuba"));
        entries.add(new CountryEntry("id", "cy", "Siprus"));
        entries.add(new CountryEntry("id", "cz", "Ceko"));
        entries.add(new CountryEntry("id", "dk", "Denmark"));
        entries.add(new CountryEntry("id", "dj", "Djibouti"));
        entries.add(new CountryEntry("id", "dm", "Dominika"));
        entries.add(new CountryEntry("id", "do", "R. Dominika", "Republik Dominika"));
        entries.add(new CountryEntry("id", "ec", "Ekuador"));
        entries.add(new CountryEntry("id", "eg", "Mesir"));
        entries.add(new CountryEntry("id", "sv", "El Salvador"));
        entries.add(new CountryEntry("id", "ci", "Pantai G.", "Pantai Gading"));
        entries.add(new CountryEntry("id", "gq", "Equat. Guinea"));
        entries.add(new CountryEntry("id", "er", "Eritrea"));
        entries.add(new CountryEntry("id", "ee", "Estonia"));
        entries.add(new CountryEntry("id", "et", "Etiopia"));
        entries.add(new CountryEntry("id", "fk", "K. Falkland", "Kepulauan Falkland"));
        entries.add(new CountryEntry("id", "fo", "K. Faroe", "Kepulauan Faroe"));
        entries.add(new CountryEntry("id", "fj", "Fiji"));
        entries.add(new CountryEntry("id", "fi", "Finlandia"));
        entries.add(new CountryEntry("id", "fr", "Perancis"));
        entries.add(new CountryEntry("id", "gf", "Guyana P.", "Guyana Perancis"));
        entries.add(new CountryEntry("id", "pf", "Polinesia P.", "Polinesia Perancis"));
        // The short name is 17 characters and shows uncut, one character over the limit that
        // applies to full names.
        entries.add(new CountryEntry("id", "tf", "D.S.d.A. Perancis", "Daratan Selatan dan Antarktika Perancis"));
        entries.add(new CountryEntry("id", "ga", "Gabon"));
        entries.add(new CountryEntry("id", "gm", "Gambia"));
        entries.add(new CountryEntry("id", "ge", "Georgia"));
        // The "de" code in this table, found by "jerman" or "de" when language is "id".
        entries.add(new CountryEntry("id", "de", "Jerman"));
        entries.add(new CountryEntry("id", "gh", "Ghana"));
        entries.add(new CountryEntry("id", "gi", "Gibraltar"));
        entries.add(new CountryEntry("id", "gr", "Yunani"));
        entries.add(new CountryEntry("id", "gl", "Greenland"));
        entries.add(new CountryEntry("id", "gd", "Grenada"));
        entries.add(new CountryEntry("id", "gp", "Guadeloupe"));
        entries.add(new CountryEntry("id", "gu", "Guam"));
        entries.add(new CountryEntry("id", "gt", "Guatemala"));
        entries.add(new CountryEntry("id", "gg", "Guernsey"));
        entries.add(new CountryEntry("id", "gn", "Guinea"));
        entries.add(new CountryEntry("id", "gw", "Guinea-Bissau"));
        entries.add(new CountryEntry("id", "gy", "Guyana"));
        entries.add(new CountryEntry("id", "ht", "Haiti"));
        // No short name. At 11 characters "Pulau Heard" displays whole.
        entries.add(new CountryEntry("id", "hm", "Pulau Heard"));
        entries.add(new CountryEntry("id", "hk", "Hong Kong"));
        entries.add(new CountryEntry("id", "hn", "Honduras"));
        entries.add(new CountryEntry("id", "hu", "Hongaria"));
        entries.add(new CountryEntry("id", "is", "Islandia"));
        entries.add(new CountryEntry("id", "in", "India"));
        // Tag "id" and code "id" together: with language "id", findEntry("id") returns this row,
        // displayed "Indonesia".
        entries.add(new CountryEntry("id", "id", "Indonesia"));
        entries.add(new CountryEntry("id", "ir", "Iran"));
        entries.add(new CountryEntry("id", "iq", "Irak"));
        entries.add(new CountryEntry("id", "ie", "Irlandia"));
        entries.add(new CountryEntry("id", "im", "Pulau Man"));
        entries.add(new CountryEntry("id", "il", "Israel"));
        entries.add(new CountryEntry("id", "it", "Italia"));
        entries.add(new CountryEntry("id", "jm", "Jamaika"));
        entries.add(new CountryEntry("id", "jp", "Jepang"));
        entries.add(new CountryEntry("id", "je", "Jersey"));
        entries.add(new CountryEntry("id", "jo", "Yordania"));
        entries.add(new CountryEntry("id", "kz", "Kazakhstan"));
        entries.add(new CountryEntry("id", "ke", "Kenya"));
        entries.add(new CountryEntry("id", "ki", "Kiribati"));
        entries.add(new CountryEntry("id", "kp", "Korea U.", "Korea Utara"));
        // The full name ends with a space, and matching is exact after lowercasing. Only a query
        // with that trailing space, or the short "korea s", or code "kr" reaches this row.
        entries.add(new CountryEntry("id", "kr", "Korea S", "Korea Selatan "));
        entries.add(new CountryEntry("id", "kw", "Kuwait"));
        entries.add(new CountryEntry("id", "kg", "Kirgizstan"));
        entries.add(new CountryEntry("id", "la", "Laos"));
        entries.add(new CountryEntry("id", "lv", "Latvia"));
        entries.add(new CountryEntry("id", "lb", "Lebanon"));
        entries.add(new CountryEntry("id", "ls", "Lesotho"));
        entries.add(new CountryEntry("id", "lr", "Liberia"));
        entries.add(new CountryEntry("id", "ly", "Libya"));
        entries.add(new CountryEntry("id", "li", "Liechtenstein"));
        entries.add(new CountryEntry("id", "lt", "Lithania"));
        entries.add(new CountryEntry("id", "lu", "Luksemburg"));
        entries.add(new CountryEntry("id", "mo", "Makau"));
        entries.add(new CountryEntry("id", "mk", "Makedonia"));
        entries.add(new CountryEntry("id", "mg", "Madagaskar"));
        entries.add(new CountryEntry("id", "mw", "Malawi"));
        entries.add(new CountryEntry("id", "my", "Malaysia"));
        entries.add(new CountryEntry("id", "mv", "Maldives"));
        entries.add(new CountryEntry("id", "ml", "Mali"));
        entries.add(new CountryEntry("id", "mt", "Malta"));
        // A three-argument row, so the display is the full name "Marshall".
        entries.add(new CountryEntry("id", "mh", "Marshall"));
        entries.add(new CountryEntry("id", "mq", "Martinique"));
        entries.add(new CountryEntry("id", "mr", "Mauritania"));
        entries.add(new CountryEntry("id", "mu", "Mauritius"));
        entries.add(new CountryEntry("id", "yt", "Mayotte"));
        entries.add(new CountryEntry("id", "mx", "Meksico"));
        entries.add(new CountryEntry("id", "fm", "Mikronesia"));
        entries.add(new CountryEntry("id", "md", "Moldova"));
        entries.add(new CountryEntry("id", "mc", "Monako"));
        entries.add(new CountryEntry("id", "mn", "Mongolia"));
        entries.add(new CountryEntry("id", "me", "Montenegro"));
        entries.add(new CountryEntry("id", "ms", "Montserrat"));
        entries.add(new CountryEntry("id", "ma", "Maroko"));
        entries.add(new CountryEntry("id", "mz", "Mozambik"));
        entries.add(new CountryEntry("id", "mm", "Myanmar"));
        entries.add(new CountryEntry("id", "na", "Namibia"));
        entries.add(new CountryEntry("id", "nr", "Nauru"));
        entries.add(new CountryEntry("id", "np", "Nepal"));
        entries.add(new CountryEntry("id", "nl", "Belanda"));
        entries.add(new CountryEntry("id", "an", "Netherl. Antilles", "Netherlands Antilles"));
        entries.add(new CountryEntry("id", "nc", "New Caledonia"));
        entries.add(new CountryEntry("id", "nz", "Selandia Baru"));
        entries.add(new CountryEntry("id", "ni", "Nikaragua"));
        entries.add(new CountryEntry("id", "ne", "Niger"));
        entries.add(new CountryEntry("id", "ng", "Nigeria"));
        entries.add(new CountryEntry("id", "nu", "Niue"));
        entries.add(new CountryEntry("id", "nf", "P. Norfolk", "Pulau Norfolk"));
        entries.add(new CountryEntry("id", "mp", "N. Mariana Islands", "Northern Mariana Islands"));
        entries.add(new CountryEntry("id", "no", "Norwegia"));
        entries.add(new CountryEntry("id", "om", "Oman"));
        entries.add(new CountryEntry("id", "um", "Outlying Isl.", "Outlying Islands"));
        entries.add(new CountryEntry("id", "pk", "Pakistan"));
        entries.add(new CountryEntry("id", "pw", "Palau"));
        entries.add(new CountryEntry("id", "ps", "Palestina"));
        entries.add(new CountryEntry("id", "pa", "Panama"));
        entries.add(new CountryEntry("id", "pg", "Papua N.", "Papua Nugini"));
        entries.add(new CountryEntry("id", "py", "Paraguay"));
        entries.add(new CountryEntry("id", "pe", "Peru"));
        entries.add(new CountryEntry("id", "ph", "Filipina"));
        entries.add(new CountryEntry("id", "pn", "Pitcairn"));
        entries.add(new CountryEntry("id", "pl", "Polandia"));
        entries.add(new CountryEntry("id", "pt", "Portugal"));
        entries.add(new CountryEntry("id", "pr", "Puerto Riko"));
        entries.add(new CountryEntry("id", "qa", "Qatar"));
        entries.add(new CountryEntry("id", "re", "Réunion"));
        entries.add(new CountryEntry("id", "ro", "Rumania"));
        entries.add(new CountryEntry("id", "ru", "Rusia"));
        entries.add(new CountryEntry("id", "rw", "Rwanda"));
        entries.add(new CountryEntry("id", "bl", "St-Barthélemy"));
        entries.add(new CountryEntry("id", "sh", "St Helena"));
        // The short "St Kitts" is shown. The 21-character full name "Saint Kitts dan Nevis"
        // remains searchable.
        entries.add(new CountryEntry("id", "kn", "St Kitts", "Saint Kitts dan Nevis"));
        entries.add(new CountryEntry("id", "lc", "St Lucia", "Saint Lucia"));
        entries.add(new CountryEntry("id", "mf", "St-Martin (Fr.)"));
        entries.add(new CountryEntry("id", "pm", "St Pierre"));
        entries.add(new CountryEntry("id", "vc", "St Vincent", "St Vincent dan Grenadine"));
        entries.add(new CountryEntry("id", "ws", "Samoa"));
        entries.add(new CountryEntry("id", "sm", "San Marino"));
        entries.add(new CountryEntry("id", "st", "Sao Tome", "Sao Tome dan Principe"));
        entries.add(new CountryEntry("id", "sa", "Arab Saudi"));
        entries.add(new CountryEntry("id", "sn", "Senegal"));
        entries.add(new CountryEntry("id", "rs", "Serbia"));
        entries.add(new CountryEntry("id", "sc", "Seychelles"));
        entries.add(new CountryEntry("id", "sl", "Sierra Leone"));
        entries.add(new CountryEntry("id", "sg", "Singapura"));
        entries.add(new CountryEntry("id", "sk", "Slovakia"));
        entries.add(new CountryEntry("id", "si", "Slovenia"));
        entries.add(new CountryEntry("id", "sb", "Solomon"));
        entries.add(new CountryEntry("id", "so", "Somalia"));
        // Displays "Afrika S."; the full name adds "Selatan" to the continent word "Afrika" used
        // by the continent row above.
        entries.add(new CountryEntry("id", "za", "Afrika S.", "Afrika Selatan"));
        entries.add(new CountryEntry("id", "gs", "Georgia S.", "Georgia Selatan"));
        entries.add(new CountryEntry("id", "ss", "Sudan S.", "Sudan Selatan"));
        entries.add(new CountryEntry("id", "es", "Spanyol"));
        entries.add(new CountryEntry("id", "lk", "Sri Lanka"));
        entries.add(new CountryEntry("id", "sd", "Sudan"));
        entries.add(new CountryEntry("id", "sr", "Suriname"));
        entries.add(new CountryEntry("id", "sj", "Svalbard Isl.", "Svalbard Island"));
        entries.add(new CountryEntry("id", "sz", "Swaziland"));
        entries.add(new CountryEntry("id", "se", "Swedia"));
        entries.add(new CountryEntry("id", "ch", "Swiss"));
        entries.add(new CountryEntry("id", "sy", "Suriah"));
        entries.add(new CountryEntry("id", "tw", "Taiwan"));
        entries.add(new CountryEntry("id", "tj", "Tajikistan"));
        entries.add(new CountryEntry("id", "tz", "Tanzania"));
        entries.add(new CountryEntry("id", "th", "Thailand"));
        entries.add(new CountryEntry("id", "tl", "Timor Leste"));
        entries.add(new CountryEntry("id", "tg", "Togo"));
        entries.add(new CountryEntry("id", "tk", "Tokelau"));
        entries.add(new CountryEntry("id", "to", "Tonga"));
        entries.add(new CountryEntry("id", "tt", "Trinidad", "Trinidad dan Tobago"));
        entries.add(new CountryEntry("id", "tn", "Tunisia"));
        entries.add(new CountryEntry("id", "tr", "Turki"));
        entries.add(new CountryEntry("id", "tm", "Turkmenistan"));
        entries.add(new CountryEntry("id", "tc", "K. Turks", "Kepulauan Turks"));
        entries.add(new CountryEntry("id", "tv", "Tuvalu"));
        entries.add(new CountryEntry("id", "ug", "Uganda"));
        entries.add(new CountryEntry("id", "ua", "Ukraina"));
        entries.add(new CountryEntry("id", "ae", "Uni E. Arab", "Uni Emirat Arab"));
        entries.add(new CountryEntry("id", "gb", "Britania R.", "Britania Raya"));
        // The query "amerika" equals the continent row's name, which comes earlier, so it returns
        // that row; only "amerika s." or "amerika serikat" reach this one.
        entries.add(new CountryEntry("id", "us", "Amerika S.", "Amerika Serikat"));
        entries.add(new CountryEntry("id", "vi", "US Virgin Isl.", "US Virgin Islands"));
        entries.add(new CountryEntry("id", "uy", "Uruguay"));
        entries.add(new CountryEntry("id", "uz", "Uzbekistan"));
        entries.add(new CountryEntry("id", "vu", "Vanuatu"));
        entries.add(new CountryEntry("id", "va", "Vatikan"));
        entries.add(new CountryEntry("id", "ve", "Venezuela"));
        entries.add(new CountryEntry("id", "vn", "Vietnam"));
        entries.add(new CountryEntry("id", "wf", "Wallis  Isl.", "Wallis Island"));
        entries.add(new CountryEntry("id", "eh", "Sahara B.", "Sahara Barat"));
        entries.add(new CountryEntry("id", "ye", "Yaman"));
        entries.add(new CountryEntry("id", "zm", "Zambia"));
        // Last Indonesian row; any code absent here is resolved from the default table.
        entries.add(new CountryEntry("id", "zw", "Zimbabwe"));
    }

    /**
     * Arabic table, tagged "ar". Arabic script has no case, so the toLowerCase calls in findEntry
     * leave these names unchanged and only identical strings match. Almost all rows here use the
     * three-argument constructor, so the full name is what gets displayed.
     */
    private static void initEntriesAr() {
        // Arabic "xx" row, the fallback for language "ar".
        entries.add(new CountryEntry("ar", "xx", "العالمي"));

        entries.add(new CountryEntry("ar", "africa", "أفريقيا"));
        entries.add(new CountryEntry("ar", "asia", "آسيا"));
        entries.add(new CountryEntry("ar", "europe", "أوربا"));
        entries.add(new CountryEntry("ar", "america", "أمريكا"));
        // One of the two Arabic rows with a short name, which is displayed instead of the long
        // full name.
        entries.add(new CountryEntry("ar", "australia", "أستراليا", "أستراليا،  أوقيانوسيا و القارة  القطبية الجنوبية "));

        entries.add(new CountryEntry("ar", "af", "افغانستان"));
        entries.add(new CountryEntry("ar", "ax", "جزيرة الآن"));
        entries.add(new CountryEntry("ar", "al", "البانيا"));
        entries.add(new CountryEntry("ar", "dz", "الجزائر"));
        entries.add(new CountryEntry("ar", "as", " ساموا الأمريكية"));
        entries.add(new CountryEntry("ar", "ad", "أندورا"));
        entries.add(new CountryEntry("ar", "ao", "أنغولا"));
        entries.add(new CountryEntry("ar", "ai", "أنغيلا"));
        entries.add(new CountryEntry("ar", "aq", "أنتاركتيكا"));
        entries.add(new CountryEntry("ar", "ag", "أنتيغوا"));
        // Tag "ar" and code "ar" are different fields: the code is the region the default table
        // calls "Argentina". With language "ar", findEntry("ar") returns this row.
        entries.add(new CountryEntry("ar", "ar", "الأرجنتين"));
        entries.add(new CountryEntry("ar", "am", "أرمينا"));
        entries.add(new CountryEntry("ar", "aw", "أروبا"));
        entries.add(new CountryEntry("ar", "au", "استراليا"));
        entries.add(new CountryEntry("ar", "at", "النمسا"));
        entries.add(new CountryEntry("ar", "az", "اذربيجان"));
        entries.add(new CountryEntry("ar", "bs", "الباهاما"));
        entries.add(new CountryEntry("ar", "bh", "البحرين"));
        entries.add(new CountryEntry("ar", "bd", "بنغلاديش"));
        entries.add(new CountryEntry("ar", "bb", "بربادوس"));
        entries.add(new CountryEntry("ar", "by", "روسيا البيضاء"));
        entries.add(new CountryEntry("ar", "be", "بلجيكا"));
        entries.add(new CountryEntry("ar", "bz", "بليزّ"));
        entries.add(new CountryEntry("ar", "bj", "بينن"));
        entries.add(new CountryEntry("ar", "bm", "برمودا"));
        entries.add(new CountryEntry("ar", "bt", "بوتان"));
        entries.add(new CountryEntry("ar", "bo", "بوليفيا"));
        entries.add(new CountryEntry("ar", "ba", "البوسنة والهرسك"));
        entries.add(new CountryEntry("ar", "bw", "بوتسوانا"));
        entries.add(new CountryEntry("ar", "bv", "جزيرة بوفيت"));
        entries.add(new CountryEntry("ar", "br", "البرازيل"));
        entries.add(new CountryEntry("ar", "vg", "جزر فرجينيا البريطانية"));
        entries.add(new CountryEntry("ar", "io", "اقليم المحيط البريطاني الهندي"));
        entries.add(new CountryEntry("ar", "bn", "برناوي الديمقراطية"));
        entries.add(new CountryEntry("ar", "bg", "بلغاريا"));
        entries.add(new CountryEntry("ar", "bf", "بلغاريا فاسو"));
        entries.add(new CountryEntry("ar", "bi", "بوروندي"));
        entries.add(new CountryEntry("ar", "kh", "كامبوديا"));
        entries.add(new CountryEntry("ar", "cm", "الكاميرون"));
        entries.add(new CountryEntry("ar", "ca", "كندا"));
        entries.add(new CountryEntry("ar", "cv", "الرأس الأخضر"));
        entries.add(new CountryEntry("ar", "ky", "جزيرة كايمان"));
        entries.add(new CountryEntry("ar", "cf", "جمهورية افريقيا الوسطى"));
        entries.add(new CountryEntry("ar", "td", "تشاد"));
        entries.add(new CountryEntry("ar", "cl", "تشيلي"));
        entries.add(new CountryEntry("ar", "cn", "الصين"));
        entries.add(new CountryEntry("ar", "cx", "جزر عيد الميلاد"));
        entries.add(new CountryEntry("ar", "cc", "جزر الكوكوس"));
        entries.add(new CountryEntry("ar", "co", "كومبيا"));
        entries.add(new CountryEntry("ar", "km", "جزر القمر"));
        entries.add(new CountryEntry("ar", "cg", "الكونغو برازافيل"));
        entries.add(new CountryEntry("ar", "cd", "الكونغو"));
        entries.add(new CountryEntry("ar", "ck", "جزيرة الطبخ"));
        entries.add(new CountryEntry("ar", "cr", "كوستاركيا"));
        entries.add(new CountryEntry("ar", "hr", "كرواتيا"));
        entries.add(new CountryEntry("ar", "cu", "كوبا"));
        entries.add(new CountryEntry("ar", "cy", "قبرص"));
        entries.add(new CountryEntry("ar", "cz", "جمهورية التشيك"));
        entries.add(new CountryEntry("ar", "dk", "الدنمارك"));
        entries.add(new CountryEntry("ar", "dj", "جيبوتي"));
        entries.add(new CountryEntry("ar", "dm", "دومينيكا"));
        entries.add(new CountryEntry("ar", "do", "جمهورية الدومينيكان"));
        entries.add(new CountryEntry("ar", "ec", "الإكوادور"));
        entries.add(new CountryEntry("ar", "eg", "مصر"));
        entries.add(new CountryEntry("ar", "sv", "السلفادور"));
        entries.add(new CountryEntry("ar", "ci", " ساحل العاج"));
        entries.add(new CountryEntry("ar", "gq", "غينيا الاستوائية"));
        entries.add(new CountryEntry("ar", "er", "اريتيا"));
        entries.add(new CountryEntry("ar", "ee", "استونيا"));
        entries.add(new CountryEntry("ar", "et", "اثيوبيا"));
        entries.add(new CountryEntry("ar", "fk", "جزر فوكلاند"));
        entries.add(new CountryEntry("ar", "fo", "جزيرة فارو"));
        entries.add(new CountryEntry("ar", "fj", "فيجي"));
        entries.add(new CountryEntry("ar", "fi", "فنلندا"));
        entries.add(new CountryEntry("ar", "fr", "فرنسا"));
        entries.add(new CountryEntry("ar", "gf", "غيانا الفرنسية"));
        entries.add(new CountryEntry("ar", "pf", "بولينيزيا الفرنسية"));
        entries.add(new CountryEntry("ar", "tf", "المناطق الجنوبية لفرنسا"));
        entries.add(new CountryEntry("ar", "ga", "الغابون"));
        entries.add(new CountryEntry("ar", "gm", "غامبيا"));
        entries.add(new CountryEntry("ar", "ge", "جورجيا"));
        entries.add(new CountryEntry("ar", "de", "ألمانيا"));
        entries.add(new CountryEntry("ar", "gh", "غانا"));
        entries.add(new CountryEntry("ar", "gi", "جبل طارق"));
        entries.add(new CountryEntry("ar", "gr", "الإغريق"));
        entries.add(new CountryEntry("ar", "gl", "غرينلاند"));
        entries.add(new CountryEntry("ar", "gd", "غرينادا"));
        entries.add(new CountryEntry("ar", "gp", "غوادلوب"));
        entries.add(new CountryEntry("ar", "gu", "غوام"));
        entries.add(new CountryEntry("ar", "gt", "غواتيمالا"));
        entries.add(new CountryEntry("ar", "gg", "غيرنسي"));
        entries.add(new CountryEntry("ar", "gn", "غينيا"));
        entries.add(new CountryEntry("ar", "gw", "غينيا بيساو"));
        entries.add(new CountryEntry("ar", "gy", "غيانا"));
        entries.add(new CountryEntry("ar", "ht", "هايتي"));
        entries.add(new CountryEntry("ar", "hm", "جزيرة هيرد"));
        entries.add(new CountryEntry("ar", "hk", "هونغ كونغ"));
        entries.add(new CountryEntry("ar", "hn", "هندوراس"));
        entries.add(new CountryEntry("ar", "hu", "هنغاري"));
        entries.add(new CountryEntry("ar", "is", "أيسلندا"));
        entries.add(new CountryEntry("ar", "in", "الهند"));
        entries.add(new CountryEntry("ar", "id", "إندونيسيا"));
        entries.add(new CountryEntry("ar", "ir", "إيران"));
        entries.add(new CountryEntry("ar", "iq", "العراق"));
        entries.add(new CountryEntry("ar", "ie", "ايرلندا"));
        entries.add(new CountryEntry("ar", "im", "جزيرة آل اوف مان"));
        entries.add(new CountryEntry("ar", "il", "اسرائيل"));
        entries.add(new CountryEntry("ar", "it", "ايطاليا"));
        entries.add(new CountryEntry("ar", "jm", "الجمارك"));
        entries.add(new CountryEntry("ar", "jp", "اليابان"));
        entries.add(new CountryEntry("ar", "je", "جيرسي"));
        entries.add(new CountryEntry("ar", "jo", "الأردن"));
        entries.add(new CountryEntry("ar", "kz", "كازاخستان"));
        entries.add(new CountryEntry("ar", "ke", "گينيا"));
        entries.add(new CountryEntry("ar", "ki", "كيريباتي"));
        entries.add(new CountryEntry("ar", "kp", "كوريا الديمقراطية"));
        entries.add(new CountryEntry("ar", "kr", "كوريا"));
        entries.add(new CountryEntry("ar", "kw", "الكويت"));
        entries.add(new CountryEntry("ar", "kg", "قرغيزستان"));
        // The other Arabic row with a separate short name; its longer full name is only searched.
        entries.add(new CountryEntry("ar", "la", "لاو", "جمهورية لاو الديمقراطيه الشعبية"));
        entries.add(new CountryEntry("ar", "lv", "لاتفيا"));
        entries.add(new CountryEntry("ar", "lb", "لبنان"));
        entries.add(new CountryEntry("ar", "ls", "ليسوتو"));
        entries.add(new CountryEntry("ar", "lr", "ليبيريا"));
        entries.add(new CountryEntry("ar", "ly", "ليبيا"));
        entries.add(new CountryEntry("ar", "li", "ليختنشتاين"));
        entries.add(new CountryEntry("ar", "lt", "ليتوانيا"));
        entries.add(new CountryEntry("ar", "lu", "لوكسمبورغ"));
        entries.add(new CountryEntry("ar", "mo", "ماكاو"));
        entries.add(new CountryEntry("ar", "mk", "مقدونيا"));
        entries.add(new CountryEntry("ar", "mg", "مدغشقر"));
        entries.add(new CountryEntry("ar", "mw", "مالاوي"));
        entries.add(new CountryEntry("ar", "my", "ماليزيا"));
        entries.add(new CountryEntry("ar", "mv", "جزر المالديف"));
        entries.add(new CountryEntry("ar", "ml", "مالي"));
        entries.add(new CountryEntry("ar", "mt", "مالطا"));
        entries.add(new CountryEntry("ar", "mh", "جزر مارشال"));
        entries.add(new CountryEntry("ar", "mq", "مارتينيك"));
        entries.add(new CountryEntry("ar", "mr", "موريتانيا"));
        entries.add(new CountryEntry("ar", "mu", "موريشيوس"));
        entries.add(new CountryEntry("ar", "yt", "مايوت"));
        entries.add(new CountryEntry("ar", "mx", "المكسيك"));
        entries.add(new CountryEntry("ar", "fm", "ميكرونيزيا"));
        entries.add(new CountryEntry("ar", "md", "مولدوفا"));
        entries.add(new CountryEntry("ar", "mc", "موناكو"));
        entries.add(new CountryEntry("ar", "mn", "منغوليا"));
        entries.add(new CountryEntry("ar", "me", "الجبل الأسود"));
        entries.add(new CountryEntry("ar", "ms", "مونتسيرات"));
        entries.add(new CountryEntry("ar", "ma", "المغرب"));
        entries.add(new CountryEntry("ar", "mz", "موزامبيق"));
        entries.add(new CountryEntry("ar", "mm", "ماينمار"));
        entries.add(new CountryEntry("ar", "na", "ناميبيا"));
        entries.add(new CountryEntry("ar", "nr", "ناورو"));
        entries.add(new CountryEntry("ar", "np", "نيبال"));
        entries.add(new CountryEntry("ar", "nl", "هولندا"));
        entries.add(new CountryEntry("ar", "an", "جزر الأنتيل الهولندية"));
        entries.add(new CountryEntry("ar", "nc", "كاليدونيا الجديدة"));
        entries.add(new CountryEntry("ar", "nz", "نيوزلندا"));
        entries.add(new CountryEntry("ar", "ni", "نيكاراغوا"));
        entries.add(new CountryEntry("ar", "ne", "النيجر"));
        entries.add(new CountryEntry("ar", "ng", "نيجيريا"));
        entries.add(new CountryEntry("ar", "nu", "نيوي"));
        entries.add(new CountryEntry("ar", "nf", "جزر نورفولك"));
        entries.add(new CountryEntry("ar", "mp", "جزر مارينا الشمالية"));
        entries.add(new CountryEntry("ar", "no", "النرويج"));
        entries.add(new CountryEntry("ar", "om", "عمان"));
        entries.add(new CountryEntry("ar", "um", "الجزر النائية"));
        entries.add(new CountryEntry("ar", "pk", "باكستان"));
        entries.add(new CountryEntry("ar", "pw", "بالاو"));
        entries.add(new CountryEntry("ar", "ps", "فلسطين"));
        entries.add(new CountryEntry("ar", "pa", "بناما"));
        entries.add(new CountryEntry("ar", "pg", "بابوا غينا الجديدة"));
        entries.add(new CountryEntry("ar", "py", "باغوري"));
        entries.add(new CountryEntry("ar", "pe", "بيرو"));
        entries.add(new CountryEntry("ar", "ph", "الفلبين"));
        entries.add(new CountryEntry("ar", "pn", "بيتكيرن"));
        entries.add(new CountryEntry("ar", "pl", "بولندا"));
        entries.add(new CountryEntry("ar", "pt", "البرتغال"));
        entries.add(new CountryEntry("ar", "pr", "بورتوريكو"));
        entries.add(new CountryEntry("ar", "qa", "قطر"));
        entries.add(new CountryEntry("ar", "re", "جمع الشمل"));
        entries.add(new CountryEntry("ar", "ro", "رومانيا"));
        entries.add(new CountryEntry("ar", "ru", "روسيا"));
        entries.add(new CountryEntry("ar", "rw", "رواندا"));
        entries.add(new CountryEntry("ar", "bl", "سانت بارتيليمي"));
        entries.add(new CountryEntry("ar", "sh", "سانت هيلينا"));
        entries.add(new CountryEntry("ar", "kn", "سانت كيتس و نيفيس"));
        entries.add(new CountryEntry("ar", "lc", "سانت لوسيا"));
        entries.add(new CountryEntry("ar", "mf", "(سانت مارتن (فرنسا)"));
        entries.add(new CountryEntry("ar", "pm", "سانت بيير"));
        entries.add(new CountryEntry("ar", "vc", "سانت فنسنت"));
        entries.add(new CountryEntry("ar", "ws", "ساموا"));
        entries.add(new CountryEntry("ar", "sm", "سان مارينو"));
        entries.add(new CountryEntry("ar", "st", "ساو تومي"));
        entries.add(new CountryEntry("ar", "sa", "السعودية العربية"));
        entries.add(new CountryEntry("ar", "sn", "السنغال"));
        entries.add(new CountryEntry("ar", "rs", "صربيا"));
        entries.add(new CountryEntry("ar", "sc", "سيشيل"));
        entries.add(new CountryEntry("ar", "sl", "سيراليون"));
        entries.add(new CountryEntry("ar", "sg", "سنغافورة"));
        entries.add(new CountryEntry("ar", "sk", "سلوفاكيا"));
        entries.add(new CountryEntry("ar", "si", "سلوفينيا"));
        entries.add(new CountryEntry("ar", "sb", "جزيرة سلمان"));
        entries.add(new CountryEntry("ar", "so", "الصومال"));
        entries.add(new CountryEntry("ar", "za", "اجنوب إفريقيا"));
        entries.add(new CountryEntry("ar", "gs", "جنوب جورجيا"));
        entries.add(new CountryEntry("ar", "ss", "جنوب السودان"));
        entries.add(new CountryEntry("ar", "es", "إسبانيا"));
        entries.add(new CountryEntry("ar", "lk", "سيريلانكا"));
        entries.add(new CountryEntry("ar", "sd", "السوادن"));
        entries.add(new CountryEntry("ar", "sr", "سورينام"));
        entries.add(new CountryEntry("ar", "sj", "جزيرة سفالبارد"));
        entries.add(new CountryEntry("ar", "sz", "سوازيسوازيلاند"));
        entries.add(new CountryEntry("ar", "se", "السويد"));
        entries.add(new CountryEntry("ar", "ch", "سويسرا"));
        entries.add(new CountryEntry("ar", "sy", "سوريا"));
        entries.add(new CountryEntry("ar", "tw", "تايوان"));
        entries.add(new CountryEntry("ar", "tj", "طاجيكستان"));
        entries.add(new CountryEntry("ar", "tz", "تنزانيا"));
        entries.add(new CountryEntry("ar", "th", "ثايلاند"));
        entries.add(new CountryEntry("ar", "tl", "تيمور الشرقية"));
        entries.add(new CountryEntry("ar", "tg", "توغو"));
        entries.add(new CountryEntry("ar", "tk", "توكيلاو"));
        entries.add(new CountryEntry("ar", "to", "تونغا"));
        entries.add(new CountryEntry("ar", "tt", "ترينيداد"));
        entries.add(new CountryEntry("ar", "tn", "تونس"));
        entries.add(new CountryEntry("ar", "tr", "تركيا"));
        entries.add(new CountryEntry("ar", "tm", "تركمانستان"));
        entries.add(new CountryEntry("ar", "tc", "جزيرة الاتراك"));
        entries.add(new CountryEntry("ar", "tv", "توفالو"));
        entries.add(new CountryEntry("ar", "ug", "أوغندا"));
        entries.add(new CountryEntry("ar", "ua", "أوكرانيا"));
        entries.add(new CountryEntry("ar", "ae", "لإمارات العربية المتحدة"));
        entries.add(new CountryEntry("ar", "gb", "المملكة المتحدة"));
        entries.add(new CountryEntry("ar", "us", "الولايات المتحدة الأمريكية"));
        entries.add(new CountryEntry("ar", "vi", "جزر فيرجن الأمريكية"));
        entries.add(new CountryEntry("ar", "uy", "أورغواي"));
        entries.add(new CountryEntry("ar", "uz", "أوزبكستان"));
        entries.add(new CountryEntry("ar", "vu", "فانواتو"));
        entries.add(new CountryEntry("ar", "va", "الفاتيكان"));
        entries.add(new CountryEntry("ar", "ve", "فنزويلا"));
        entries.add(new CountryEntry("ar", "vn", "فيتنام"));
        entries.add(new CountryEntry("ar", "wf", "جزيرة واليس"));
        entries.add(new CountryEntry("ar", "eh", "الصحراء الغربية"));
        entries.add(new CountryEntry("ar", "ye", "اليمن"));
        entries.add(new CountryEntry("ar", "zm", "زامبيا"));
        // Last row of the last table appended by initEntries, so every later call of findEntry
        // sees all four tables.
        entries.add(new CountryEntry("ar", "zw", "زيمبابوي"));
    }
}
