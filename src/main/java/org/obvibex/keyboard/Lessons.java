/*
 * Shows the lesson picker screen: a fixed catalogue of song lessons, each tied to one of three
 * difficulty tiers, is built once into a shared static list, and the activity lets the user pick a
 * tier, lists that tier's lessons as rows and launches the chosen one. createLessonList must run
 * after the tiers exist, because every Lesson constructor looks up its tier object and records its
 * list index as its id; loadLessons guards that build with settingsLoaded. The tier buttons switch
 * currentLevel between the empty tier and a real one, and buildLessonWidgets draws only lessons
 * whose tier is that exact object, so with the empty tier selected the list stays empty. Each
 * row's button carries the lesson index as its tag; StartLesson reads it back, applies the unlock
 * rule against the achievement level and either builds a popup or stores the choice and opens the
 * main activity. onResume recomputes per-tier completion and rebuilds the rows each time the
 * screen returns.
 */
package org.obvibex.keyboard;

import app.popup.AppUtils;
import app.popup.PopupDialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.obvibex.keyboardfree.R;

/**
 * State is split between the per-instance currentLevel and static data (levels, lessons and the
 * flags) that outlives any one instance and is public so code outside the activity can reach it.
 */
public class Lessons extends Activity {

    /**
     * One difficulty tier; its instances live only in the static levels array and are compared by
     * identity elsewhere, so a tier must always be fetched from that array rather than created
     * anew.
     */
    public static class LessonLevel {
        /**
         * Index 0 is the empty tier meaning no tier is selected; 1 to 3 are beginner, intermediate
         * and advanced. Null until initLevels runs.
         */
        static LessonLevel[] levels;
        /**
         * Only filled into the tier's welcome text placeholder by the click handlers; whether a
         * single lesson is locked depends on Lesson.requiredPoints instead.
         */
        int requiredPoints  = 0;
        int unlockCount     = 0;
        String levelCode    = "";
        /**
         * Drawable used behind rows of completed lessons in this tier; 0 for the empty tier, which
         * never gets rows.
         */
        int backgroundRes   = 0;
        /**
         * Set by refreshProgress; because that scan runs upward, the value ends as the highest
         * completed index, and updateWelcomeText treats any value above 0 as progress.
         */
        int lastCompletedLesson = 0; // Index of last completed lesson in this level.

        // Create all levels
        static void initLevels () {
            // Replaces the whole array, so a Lesson built earlier still points at the old tier
            // objects and would no longer match currentLevel by identity; createLessonList
            // therefore calls this before building any lesson.
            levels = new LessonLevel[4];
            levels[0] = new LessonLevel(); // Levels[0]: No level selected, empty object
                levels[0].levelCode = "";
                levels[0].requiredPoints = 0;
                levels[0].unlockCount = 0;
                levels[0].backgroundRes = 0;
            levels[1] = new LessonLevel(); // Levels[1]: Beginner level
                levels[1].levelCode = "B";
                // Tier thresholds rise by 60 per tier (60, 120, 180) and only appear as the filled
                // placeholder in each tier's welcome text.
                levels[1].requiredPoints = 60;
                levels[1].unlockCount = 5;
                levels[1].backgroundRes = R.drawable.lessonbackgroundb;
            levels[2] = new LessonLevel(); // Levels[2]: Intermediate level
                levels[2].levelCode = "I";
                levels[2].requiredPoints = 120;
                levels[2].unlockCount = 10;
                levels[2].backgroundRes = R.drawable.lessonbackgroundi;
            levels[3] = new LessonLevel(); // Levels[3]: Advanced level
                levels[3].levelCode = "A";
                levels[3].requiredPoints = 180;
                levels[3].unlockCount = 15;
                levels[3].backgroundRes = R.drawable.lessonbackgrounda;
        }

        // Returns the level for a level code, or the empty level for an unknown code
        static LessonLevel levelForCode (String code) {
            // equals is called on code, so a null code throws NullPointerException; levels must
            // already be set, or the array access throws as well.
            if (code.equals("B")) {
            return levels[1];
            } else if (code.equals("I")) {
                AppUtils.log("I found. Returning 2, so " + levels[2].levelCode);
                return levels[2];
            } else if (code.equals("A")) {
                return levels[3];
            } else {
                // Any other code maps to the empty tier, for example "X" returns levels[0]; a
                // lesson built with such a code would never be drawn.
                return levels[0];
            }
        }
    }

    // Current level holds the difficulty of displayed lessons, and levels holds the single level data modules.
    LessonLevel currentLevel;
    /**
     * Shared catalogue indexed by lesson number; slot 0 is a placeholder, so real lessons run from
     * 1 and the loops start there. Indices double as ids, shown numbers and button tags, so the
     * order of adds defines all three.
     */
    public static ArrayList<Lesson> lessons = new ArrayList<>();
    public static boolean pendingRefresh;
    /**
     * Set by loadLessons after its first build so later calls skip it; createLessonList itself
     * does not check it.
     */
    public static boolean settingsLoaded;
    public static boolean pendingLoad;

    // Creates the clickable UI buttons representing the lessons.
    private void buildLessonWidgets () {
        Keyboard.settings.sendAsync("Debug","Creating Lesson Widgets");
        // Rows are recreated from scratch on each call; removing the old children first keeps
        // repeated calls, from every onResume and every tier click, from stacking duplicate rows.
        final LinearLayout lessonsLayout = (LinearLayout) findViewById(R.id.LessonsList);
        lessonsLayout.removeAllViews();

        // The Pixel will be useful for accessing the button height (params), the padding (Padding) and the margin (Margin)
        final float Pixel = android.util.TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, this.getResources().getDisplayMetrics());

        // Starts at 1 to skip the placeholder; the loop index i becomes both the shown lesson
        // number and the button tag.
        for (int i=1;i<lessons.size();i++) {

            // Dont draw lessons with different difficulty
            if (!(lessons.get(i).level == currentLevel)) {
                continue;
            }

            // Create a new layout for this exact lesson, in which we will put a title, score and start button.
            LinearLayout lessonLayoutView = new LinearLayout(this);
            // Keeps a reference to the row on the lesson; each rebuild overwrites it with the
            // newly created row.
            lessons.get(i).layout = lessonLayoutView;
            lessonLayoutView.setGravity(Gravity.CENTER_VERTICAL);
            lessonLayoutView.setOrientation(LinearLayout.HORIZONTAL);

            // Set the background of the Layout
            int level_background = R.drawable.lessonbackgroundgrey; // Grey unless the lesson is completed.
            // A completed row takes its tier's background, e.g. a beginner lesson at 100 gets the
            // beginner drawable; anything below 100 keeps the grey one.
            if (lessons.get(i).progress == 100 && i < lessons.size()) {
                level_background = currentLevel.backgroundRes;
            }
            lessonLayoutView.setBackgroundResource(level_background);

            // The lesson layout contains the title, the score and the start button. The parameters go here.
            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Converted with the per-dp pixel factor: 5 dp at the sides and 10 dp top and bottom
            // become 10 and 20 pixels at a density factor of 2.
            lessonLayoutView.setPadding((int) (5*Pixel),(int) (10*Pixel),(int) (5*Pixel),(int) (10*Pixel));
            // A 10 dp bottom margin separates consecutive rows.
            linearParams.setMargins(0, 0, 0, (int) (10 * Pixel));
            lessonLayoutView.setLayoutParams(linearParams);


            // Create a new lesson title
            TextView lessonTitle = new TextView(this);
            // Keeps the title to one line however long the lesson title is.
            lessonTitle.setSingleLine(true);

            // The number shown is the list index, not a count within the tier: the first
            // intermediate lesson sits at index 17 and reads as lesson 17.
            lessonTitle.setText(Keyboard.settings.getResourceString(R.string.Lesson) + " " + AppUtils.formatNumber(i) + ": " + lessons.get(i).title);
            lessonTitle.setTextSize(20);

            int layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Width 0 with weight 80 lets the title share the width left after the score text with
            // the start button's weight 20; e.g. 400 px left gives 320 to the title and 80 to the
            // button.
            linearParams = new LinearLayout.LayoutParams(0, layoutHeight, 80.0f);
            lessonTitle.setLayoutParams(linearParams);

            // Set color of title. Gray if score necessary not reached, else black.
            if (lessons.get(i).requiredPoints > Achievements.AchievementHelper.getLevel() && lessons.get(i).progress == 0) {
                // Grey only while the lesson is both above the user's achievement level and
                // untouched; any progress, even partial, turns the title black.
                lessonTitle.setTextColor(Color.rgb(100, 100, 100));
            } else {
                lessonTitle.setTextColor(Color.rgb(0, 0, 0));
            }
            lessonTitle.setTypeface(Keyboard.settings.getStandardFont());
            lessonLayoutView.addView(lessonTitle);

            // Create a new text view with the required and given score
            TextView lessonScoreText = new TextView(this);

            lessonScoreText.setTextSize(20);
            // The score takes its natural width, and the weighted title and button split whatever
            // remains.
            linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lessonScoreText.setLayoutParams(linearParams);

            // Set text and color of scores. If too little score was collected to proceed, the text shows a red cross and the unlock score.
            if (lessons.get(i).requiredPoints > Achievements.AchievementHelper.getLevel() && lessons.get(i).progress <= 0 && !Keyboard.settings.isHighQuality()) {
                // Locked display uses the title's level test plus the high-quality setting, which
                // overrides it. Example: required 17, level 5, progress 0, setting off gives a
                // cross followed by 17 in dark red; with progress 40 the else branch shows 40%.
                lessonScoreText.setText("\u2718" + lessons.get(i).requiredPoints);
                lessonScoreText.setTextColor(Color.rgb(100, 0, 0)); // Red text for too little score
            } else {
                lessonScoreText.setText(lessons.get(i).progress + "%");
                lessonScoreText.setTypeface(Keyboard.settings.getStandardFont());
                // Percent text turns green only at exactly 100; every other value stays grey.
                lessonScoreText.setTextColor(lessons.get(i).progress == 100 ? Color.rgb(0, 100, 0) : Color.rgb(100, 100, 100));
            }
            lessonLayoutView.addView(lessonScoreText);


            // When there is a reward score given, we add a button to the layout, which starts the lesson
            if (lessons.get(i).rewardPoints > 0) {
                // Only lessons with a positive reward value get a button; without it the title is
                // the only weighted child and takes all remaining width.
                Button lessonStartButton = new Button(this);

                // Create the greater button that starts the lesson
                layoutHeight = (int) (40.0f * Pixel);
                // Fixed height of 40 dp, e.g. 80 px at density factor 2, with weight 20 against
                // the title's 80.
                linearParams = new LinearLayout.LayoutParams(0, layoutHeight, 20.0f);
                lessonStartButton.setLayoutParams(linearParams);

                // Name it "repeat" if completed, "Start" if accessible, else "Locked"
                if (lessons.get(i).progress >= 100) {
                    // Checked first, so a finished lesson is labelled for repeating even if its
                    // requirement exceeds the current level; StartLesson also lets it start, since
                    // its progress is not 0.
                    lessonStartButton.setText(Keyboard.settings.getResourceString(R.string.LessonRepeat));
                } else if (lessons.get(i).requiredPoints <= Achievements.AchievementHelper.getLevel() || lessons.get(i).progress != 0 || Keyboard.settings.isHighQuality()) {
                    // Open when the level suffices, when the lesson was started before, or when
                    // the high-quality setting is on; this is the exact negation of the lock test
                    // in StartLesson, so a button labelled Start always starts the lesson.
                    lessonStartButton.setText(Keyboard.settings.getResourceString(R.string.Start));
                } else {
                    // Locked buttons keep the click listener too, so pressing one reaches
                    // StartLesson, which builds the requirement popup instead of starting.
                    lessonStartButton.setText(R.string.Locked);
                    lessonStartButton.setTextColor(Color.rgb(200,200,200));
                }
                lessonStartButton.setBackgroundResource(android.R.drawable.picture_frame);
                // The tag holds the boxed index i; StartLesson casts it back to Integer to find
                // the lesson, so the tag must stay an Integer.
                lessonStartButton.setTag(i);
                // Make sure that StartLesson will be executed if this button is pressed
                lessonStartButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Passes the button itself so StartLesson can read its tag.
                        StartLesson(view);
                    }
                });
                lessonLayoutView.addView(lessonStartButton);
            }
            // Rows are appended in index order, so the list shows the tier's lessons in catalogue
            // order.
            lessonsLayout.addView(lessonLayoutView);
        }
    }

    /**
     * Builds the catalogue only on the first call; settingsLoaded stays true afterwards, so later
     * calls neither rebuild the list nor initialize instruments again.
     */
    public static void loadLessons(Context context) {
        if (!settingsLoaded) {
            AppUtils.log("Loading Settings: Init Lessons");
            // Runs before createLessonList, so the instrument index fields each lesson reads for
            // its tone are read after this initialization.
            Instruments.initialize(context);
            createLessonList();
            settingsLoaded = true;
        }
    }

    /**
     * Rebuilds the whole catalogue: fresh tier objects first, then a cleared list refilled in
     * fixed order. Each lessons.get(lessons.size()-1) line after an add tweaks that just-added
     * lesson, so such lines must stay directly after their add. Inserting, removing or reordering
     * entries shifts every later index, and with it ids, shown numbers and the index passed to
     * setChosenLesson.
     */
    public static void createLessonList() {
        LessonLevel.initLevels();

        // Clearing before the adds keeps each constructor's id equal to the index it is about to
        // occupy.
        lessons.clear();
        // Index 0 is a placeholder; lessons are shown from index 1 on
        lessons.add(new Lesson(1,"B"    , 100,          0 , "x" ,         "x" , "x" , "x", "x" , "x"));

        // ############### EINSTEIGER BEGINNER LESSONS START ###################
        lessons.add(new Lesson(1,"B"    , 200 , R.raw.lessonscale       , "Play the scale"          , "Spiel die Tonleiter",
                "The c major scale are all the tones of the major harmony. It goes like this: C-D-E-F-G-A-B-C.", "Die C-Dur-Tonleiter besteht aus allen Tönen des C-Durs. Sie geht wie folgt: C-D-E-F-G-A-B-C. " ,
                "Now play the scale yourself!" , "Nun spiel die Tonleiter selbst!"));

        lessons.add(new Lesson(1,"B"    , 300 , R.raw.lessonharmony     , "The harmony"             , "Eine Harmonie",
                "In music, everything is about harmonies. The most known is C-major. It only consists of C,E and G and sounds happy." , "In der Musik dreht sich alles um Harmonien. Die bekanteste ist der C-Dur. Er besteht nur aus den Noten C,E und G und klingt fröhlich." ,
                "Try yourself!" , "Nun du!"));

        lessons.add(new Lesson(1,"B"    , 500 , R.raw.lessonsad         , "Sad times"             , "Traurige Zeiten",
                "You want to play sad songs? Then you need major chords. The most prominent is A-major, and it consists of A, C and E. As for all minors and majors, the note of its name is usually played first." , "Wenn du traurige Lieder spielen willst, brauchst du Moll-Akkorde. Der bekannteste ist der A-Moll, und besteht aus den Tönen A, C und E. Wie bei allen Moll- und Durakkorden wird die Note seines Namens meist als erstes gespielt.",
                "Try yourself!" , "Nun du!"));
        // Replaces the default premium piano tone for the lesson added just above.
        lessons.get(lessons.size()-1).tone = Instruments.electricPianoIndex;

        lessons.add(new Lesson(1,"B"    , 1330 ,R.raw.lessonohdufroehliche     , "Oh how joyful"             , "Oh Du Fröhliche",
                "The beginning of a famous Christmas song! It is not so hard to play, when you realize that every key pressed is right next to its predecessor!", "Der Anfang eines bekannten Weihnachtsliedes! Es ist nicht so schwer zu spielen, wenn man beachtet, dass alle Tasten ohne Sprünge gespielt werden!",  "O you joyful, o you blessed!", "Oh du fröhliche, oh du selige!"));
        lessons.get(lessons.size()-1).offset = -5;

        lessons.add(new Lesson(1,"B"    , 1301 ,R.raw.lessontwinkleshort    , "Twinkle Twinkle "  , "Twinkle Twinkle",
                    "You are now able to play the beginning of a popular English lullaby!", "Du kannst nun den Anfang eines populären englischen Schlafliedes spielen!",
                    "Twinkle, twinkle, little star, how I wonder what you are!", "Twinkle, twinkle, little star, how I wonder what you are!"
                ));

        lessons.add(new Lesson(1,"B"    , 1308 ,R.raw.lessonslide   , "The Key Slide"  , "über die Tasten gleiten",
                "Some songs require you to slide over several keys. Press down your finger on the first note of the slide, move it, and only release your finger at the end of the slide!", "In einigen Songs musst du über mehrere Tasten gleiten. Drücke die erste Note, bewege deinen Finger ohne abzusetzen zur letzten Note, und lass erst dann los.",
                "Tip: Don't forget the correct start and end key of every slide!", "Achte darauf, die Anfangs- und Endnote der Slides richtig zu treffen!"
        ));

        lessons.add(new Lesson(1,"B"    , 700,    R.raw.lessonf,    "The Black Key", "Die Schwarze Taste",
                "The black keys come into action when we leave the realms of C-Major and enter the realm of e.g. F-Major. Let's play the F-Major-Scale!", "Die schwarzen Tasten kommen ins Spiel, wenn wir die Tonart C-Dur verlassen und z.B. auf F-Dur wechseln. Wir spielen nun die F-Dur-Tonleiter!", "This will be easy!", "Wenn's weiter nichts ist...!"));
        lessons.get(lessons.size()-1).offset = -12;

        lessons.add(new Lesson(1,"B"     , 1326 ,R.raw.lessongloomy       , "Gloomy", "Schaurig",
                "Another melody in A major. You can see how often the A is played. The major tone usually sounds sad." , "Eine weitere Melodie in A-Moll. Moll-Tonarten hören sich in der Regel traurig an.",
                "Try yourself!" , "Nun du!"));
            // Positive offsets are also used; across the catalogue offsets range from -29 to 10
            // against the constructor default of -5.
            lessons.get(lessons.size()-1).offset = 3;

        lessons.add(new Lesson(1,"B"    , 400 ,R.raw.lessoncat    , "The Cat Ran in The Snow"  , "Die Katze lief im Schnee",
                "Compare this to this popular song, which starts on the C-major-harmony. It sounds funny!" , "Vergleich das mit diesem berühmten Lied, das mit der C-Dur-Harmonie beginnt. Es klingt fröhlich!",
                    "Try yourself!", "Nun du!"
                ));
            // extraTime defaults to 0; later entries set values from -90 up to 50, so negative
            // values are part of the data.
            lessons.get(lessons.size()-1).extraTime = 20;

        lessons.add(new Lesson(1,"B"    , 702 ,R.raw.lessonbrotherjacob    , "Brother Jacob 1"  , "Bruder Jakob 1",
                    "You are now ready to play an old classic, brother jacob. In this lesson, we will only practice the first half of it. Remember: Everything is played two times!", "Du bist nun in der Lage, Bruder Jakob zu lernen. Achte darauf: alles wird zwei mal exakt gleich gespielt!" ,
                    "Are you sleeping, are you sleeping, brother John, brother John?", "Bruder Jakob, Bruder Jakob, schläfst du noch? Schläfst du noch?"
            ));
            lessons.get(lessons.size()-1).offset = -5;

        lessons.add(new Lesson(1,"B" , 1327 ,R.raw.lessonwestminster , "Westminster", "Westminster",
                    "This tune is played every half hour on the famous Palace of Westminster!", "Diese Melodie wird zu jeder halben Stunde im berühmten Westminsterpalast gespielt!",
                    "Westminster Chime", "Westminster Melodie "
            ));
            // Zero replaces the constructor's default offset of -5; leaving the line out would
            // give -5, not 0.
            lessons.get(lessons.size()-1).offset = 0;
            // Two settings can follow one add; both apply to the same just-added lesson, index 11.
            lessons.get(lessons.size()-1).tone = Instruments.guitarIndex;

        lessons.add(new Lesson(1,"B"     , 1328 ,R.raw.lessonoldmacdonald   , "Old McDonald", "Old McDonald",
            "This tune starts and ends on C. As a rule of thumb: Many tunes that are written in C-Major do so!",
            "Diese Melodie beginnt und endet auf C. Dies tun übrigens viele Lieder, die, wie dieses, im C-Dur geschrieben sind!",
            "Old McDonald had a farm, I-A-I-A-O!", "Old McDonald had a farm, I-A-I-A-O!"
                ));
            lessons.get(lessons.size()-1).offset = 0;

        lessons.add(new Lesson(1,"B" , 1329 ,R.raw.lessonjingle , "Jingle Bells", "Jingle Bells",
            "The first tune is played many times; try to feel the rhythm, so you don't have to count!",
            "Die erste Note dieser Melodie wird viele Male gespielt. Versuche, den Rhytmus zu spüren, dann brauchst du nicht zählen!",
            "Jingle bells, jingle bells, jingle all the way!", "Jingle bells, jingle bells, jingle all the way!"
                ));
            lessons.get(lessons.size()-1).offset = -5;

        lessons.add(new Lesson(1,"B"     , 1331 ,R.raw.lessonoggy   , "Oggy and the...", "Oggy and the...",
            "A melody of a French television series!", "Die Melodie einer französischen Fernsehserie...",
            "Let's go!", "Los geht's!"
                ));
            lessons.get(lessons.size()-1).offset = 0;

        lessons.add(new Lesson(1,"B" , 1332 ,R.raw.lessonzweihaende , "Two hands", "Zwei Hände",
            "Here I really advice you to use both hands! The left hand always plays the C, the right hand plays the rest!",
            "Hier empfehle ich ausdrücklich, beide Hände zu verwenden! Die linke Hand spielt immer das C, die andere Hand den Rest.",
            "Use both hands!", "Nutze beide Hände!"
                ));
            lessons.get(lessons.size()-1).offset = 1;

        lessons.add(new Lesson(1,"B"    , 703 ,R.raw.lessonbrotherjacobfull    , "Brother Jacob 2"  , "Bruder Jakob 2",
            "Ok, this time we play the whole song. Remember: Everything is played two times!", "So, nun kommt aber der ganze Song dran! Es bleibt dabei: alles wird zweimal gespielt!",
            "Are you sleeping, are you sleeping, brother John, brother John? Morning Bells are ringing, morning Bells are ringing, ding ding dong, ding ding dong.", "Bruder Jakob, Bruder Jakob, schläfst du noch? Schläfst du noch? Hörst du nicht die Glocken? Hörst du nicht die Glocken? Ding dang dong, ding dang dong."
                ));
            lessons.get(lessons.size()-1).offset = -5;

        // ############### INTERMEDIATE LESSONS START ###################
        lessons.add(new Lesson(1,"I" , 230 ,R.raw.lessonfreudeschoener    , "Ode to Joy"  , "Ode an die Freude",
                    "You will now play a part of the famous song 'Ode to Joy'. It goes up and down the scale as we learned in the first lesson - no jumps involved.", "Du wirst nun einen Teil des berühmten Liedes 'Ode an die Freude' spielen. Es geht, wie in Lektion 1, immer auf der Tonleiter hoch und runter." ,
                    "Ode to Joy (Friedrich Schiller, 1785)", "Ode an die Freude (Friedrich Schiller, 1785)"));
            // Applies to index 17, the first intermediate lesson. Every beginner and intermediate
            // lesson requires level 1, so these lock only when the achievement level is below 1.
            lessons.get(lessons.size()-1).extraTime = 50;

        lessons.add(new Lesson(1,"I" , 1309 ,R.raw.lessonbeatlesallmyloving    , "Beatles: All My Lovings"  , "Beatles: All My Lovings",
                    "The first part of the famous Beatles Song 'All My Lovings'. There is one jump in the song, the rest goes up and down the scale.", "Der erste Teil des berühmtem Beatles Song 'All My Lovings'. Es gibt einen Sprung im Song, der Rest geht immer auf der Tonleiter hoch und runter.",
                    " 'Close your eyes and I'll kiss you, Tomorrow I'll miss you, Remember I'll always be true...'", "'Close your eyes and I'll kiss you, Tomorrow I'll miss you, Remember I'll always be true...'"
                ));

        lessons.add(new Lesson(1,"I" , 1302 ,R.raw.lessontwinklelong    , "Twinkle Twinkle 2"  , "Twinkle Twinkle 2",
                    "You can now play the whole song of Twinkle Twinkle!", "Du kannst nun Twinkle Twinkle komplett spielen!",
                    "Twinkle, twinkle, little star, how I wonder what you are. Up above the world so high, Like a diamond in the sky! Twinkle, twinkle, little star, how I wonder what you are!", "Twinkle, twinkle, little star, how I wonder what you are. Up above the world so high, Like a diamond in the sky! Twinkle, twinkle, little star, how I wonder what you are!"
                ));
            lessons.get(lessons.size()-1).repeats = 1;

        lessons.add(new Lesson(1,"I" , 600 ,R.raw.pirates    , "Pirates of The Caribbean"  , "Fluch der Karibik",
                "Last lesson we talked about sad songs; look at Pirates of the Caribbean: most of it is written in A-major: there are numerous A,C and E in it!" , "Ein Beispiel für ein Song in A-Moll: die Melodie von Fluch der Karibik besteht aus jeder Menge As, Cs und Es!",
                "My turn!" , "Jetzt ich!"));
            lessons.get(lessons.size()-1).offset = 2;

        lessons.add(new Lesson(1,"I" , 201,R.raw.lessonentchen    , "All my little ducklings"  , "Alle meine Entchen",
                "A children's song based on the c major scale. You gonna make it!", "Ein Kinderlied, das auf der C-Dur-Tonleiter beruht. Schaffen wir!" ,
                    "All my ducklings, swimming on the lake, swimming on the lake, heads in the water, little tails up in the air!", "Alle meine Entchen schwimmen auf dem See, schwimmen auf dem See, Köpfchen in das Wasser, Schwänzchen in die Höh!"));
            lessons.get(lessons.size()-1).extraTime = 20;

        lessons.add(new Lesson(1,"I" , 701,R.raw.lessonentchen2    , "Little ducklings in F"  , "Alle meine Entchen in F",
                "Every song can be transposed to fit the singers voice. All my little Ducklings usually starts on C in C-major, now it starts on F in F-major. The song now sounds deeper.", "Jeder Song kann transponiert werden, um an die Gesangstimme angepasst zu werden. Alle Meine Entchen startet im C-Dur auf C, nun im tiefer klingenden F-Dur startet es auf F.",
                "All my ducklings, swimming on the lake, swimming on the lake, heads in the water, little tails up in the air!", "Alle meine Entchen schwimmen auf dem See, schwimmen auf dem See, Köpfchen in das Wasser, Schwänzchen in die Höh!"));
            lessons.get(lessons.size()-1).extraTime = 20;
            // Both settings belong to index 22; the order between them does not matter, only that
            // they follow its add.
            lessons.get(lessons.size()-1).offset = 5;

        lessons.add(new Lesson(1,"I" , 250,R.raw.lessonmerrily    , "Merrily We Roll Along"  , "Merrily We Roll Along",
                "Careful: in this song there are some jumps and bumps.", "Achtung: in diesem Song gibt es einige kleine Sprünge.!",
                    "Try yourself!", "Nun du!"
                ));

        lessons.add(new Lesson(1,"I" , 800,R.raw.lessonchinese    , "Chinese plays"  , "Chinesisch",
                "Funfact: if you only play on the black keys, it sounds chinese!", "Fun Fact: Wenn du nur auf den schwarzen Tasten spielst, klingt es chinesisch!",
                    "Try yourself!", "Ausprobieren!"
                ));
            lessons.get(lessons.size()-1).offset = -12;
            // Offset -12 and extra time 50 together for index 24; 50 is the largest extra time in
            // the catalogue.
            lessons.get(lessons.size()-1).extraTime = 50;

        lessons.add(new Lesson(1,"I" , 1320,R.raw.lessonunknowncomposition    , "Morning Mood"  , "Morgenstimmung",
            "Written in 1875 from the Norwegian composer Edvard Grieg, this song is still famous around the world (thanks to user MelodyFan for finding out)!", "1875 komponierte der Norweger Edvard Grieg dieses Stück für das Theater, welches noch heute weltweit bekannt ist! (vielen Dank an Nutzerin MelodyFan für die Recherche!)",
            "Lets try!", "Los geht's!"
                ));
        lessons.get(lessons.size()-1).offset = -9;

        lessons.add(new Lesson(1,"I" , 1322,R.raw.lessongutermond    , "Good Moon"  , "Guter Mond",
            "A German lullaby from 19th century, that is actually about love!", "Ein deutsches Schlaflied aus dem 19. Jahrhundert, in dem es eigentlich um unerfüllbare Liebe geht!",
            "Lets try!", "Los geht's!"
                ));
        lessons.get(lessons.size()-1).offset = -21;

        lessons.add(new Lesson(1,"I" , 900,R.raw.lessonskiptomylou    , "Skip To My Lou"  , "Skip To My Lou",
            "This is your first difficult song: try to play 'Skip To My Lou' in F-Major!", "Dies ist dein erster schwieriger Song: versuche, 'Skip To My Lou' im F-Dur zu spielen!",
            "Let's try!", "Los gehts!"
                ));
        lessons.get(lessons.size()-1).offset = -12;
        lessons.get(lessons.size()-1).extraTime = 20;

        lessons.add(new Lesson(1,"I" , 1312,R.raw.lessonmozart40    , "Mozart's symphony 40"  , "Mozarts Symphonie Nr. 40",
            "The second last symphony of Wolfgang Amadeus Mozart. You can play it's melody!", "Die vorletzte Symphonie von Wolfgang Amadeus Mozart - du kannst seine Melodie spielen!",
            "Lets try!", "Los geht's!"
                ));
        lessons.get(lessons.size()-1).offset = 3;
        // Spacing 20 replaces the default 22; other entries use 24, 26 or 28.
        lessons.get(lessons.size()-1).spacing = 20;
        // Negative extra time is accepted; the field is a plain int with no range check in this
        // class.
        lessons.get(lessons.size()-1).extraTime = -30;

        lessons.add(new Lesson(1,"I" , 1314,R.raw.lessonmozartnachtmusik    , "Mozart's Little Night Music"  , "Mozarts Kleine Nachtmusik",
                "The Serenade Nr. 13 is one of the most popular compositions of Mozart, and was finished in 1787!", "Die kleine Nachtmusik ist eine von Mozarts bekanntesten Werken und wurde schon im Jahre 1787 fertiggestellt.",
                "Lets try!", "Los geht's!"
            ));
        lessons.get(lessons.size()-1).offset = 0;

        lessons.add(new Lesson(1,"I" , 1317,R.raw.lessonminuetteg    , "Bach's Minuet in G"  , "Bachs Menuett in G",
                "Learn the melody of this minuet by Johann Sebastian Bach. Later we will play it with accompaniment!", "Lern die Melodie dieses Menuetts von Johann Sebastian Bach - später werden wir das Stück mit Begleitung spielen!",
                "Lets try!", "Los geht's!"
            ));
        lessons.get(lessons.size()-1).offset = -12;

        lessons.add(new Lesson(1,"I" , 950,R.raw.lessoniamsailing    , "I am sailing"  , "I am sailing",
                "I am sailing from Rod Stewart... in F-Major! A very relaxing tune, but pay attention for the B flat (the black key)!", "'I am sailing' von Rod Stewart... in F-Dur. Ein entspannter Song, aber pass auf das B auf (die schwarze Taste neben A)",
                "Let's try!", "Los geht's!"
            ));
        lessons.get(lessons.size()-1).offset = -9;

        lessons.add(new Lesson(1,"I" , 970,R.raw.lessonrussian    , "Russian song"  , "Russisches Lied",
                "A well known Russian song in A minor... I just forgot its name!", "Ein bekannter russischer Song in Amoll... ich habe leider seinen Namen vergessen!",
                " Unknown russian song...", "Unbekanntes russisches Lied..."
            ));
            lessons.get(lessons.size()-1).offset = 0;

        lessons.add(new Lesson(1,"I" , 1000,R.raw.lessongutenabend    , "Guten Abend, Gute Nacht"  , "Guten Abend, Gute Nacht",
                "A German lullaby in F-Major by Johannes Brahms. Good luck!", "Ein Gutenachtlied in F-Dur, komponiert von Johannes Brahms. Viel Erfolg!",
                "And lets go!", "Und leg los!"
            ));
            lessons.get(lessons.size()-1).offset = -12;

        lessons.add(new Lesson(1,"I" , 1335,R.raw.lessontumhiho    , "Tum Hi Ho (Indian)"  , "Tum Hi Ho (Indisch)",
            "'Tum Hi Ho' (English: 'You are the one') is a famous song from the Indian movie Aashiqui 2, sung by Arijit Singh and composed by Mithoon.", "Tum Hi Ho (übersetzt: 'Du bist der eine') ist ein berühmter Song aus dem indischen Film 'Aashiqui 2', gesungen von Arijit Singh und komponiert von Mithoon.",
            "Lets try!", "Los geht's!"
                ));
        // The lowest offset in the catalogue, 24 below the constructor default.
        lessons.get(lessons.size()-1).offset = -29;

        lessons.add(new Lesson(1,"I" , 1100,R.raw.lessonelise    , "For Elise"  , "Für Elise",
            "Dare if you can: play 'For Elise' from Beethoven, and you have mastered a true classic! It won't be easy!", "Trau dich: Spiele 'Für Elise' von Beethoven, und du hast einen echten Klassiker gemeistert!",
            "Argh!", "Uff!"
                ));
        lessons.get(lessons.size()-1).offset = -12;

        lessons.add(new Lesson(1,"I" , 1324,R.raw.lessonfuereliselong    , "For Elise (long)"  , "Für Elise (lang)",
            "We already played a shorter piece of the song. Longer it sounds much better!", "Du hast Für Elise schon in einer früheren Lektion gespielt. Länger klingt es noch besser!",
            "Lets try!", "Los geht's!"
                ));
            lessons.get(lessons.size()-1).offset = -12;
            // The most negative extra time in the catalogue, for index 36.
            lessons.get(lessons.size()-1).extraTime = -90;

        lessons.add(new Lesson(1,"I" , 1336,R.raw.lessonterimeri    , "Teri Meri - Bodyguard (Indian)"  , "Teri Meri - Bodyguard (Indisch)",
            "'Teri Meri' (English: 'Yours and Mine') is a sad romantic Hindi song from the film Bodyguard. It was among the top 10 songs of 2011 in India.", "'Teri Meri' (Übersetzt: 'Dein und Mein') ist ein trauriger, romatischer Hindi-Song aus dem Film Bodyguard. Er war 2011 in den Top 10 in Indien.",
            "Lets try!", "Los geht's!"
                ));
            lessons.get(lessons.size()-1).offset = -21;

        lessons.add(new Lesson(1,"I" , 1200,R.raw.lessoncrazyfrog    , "Crazy Frog"  , "Crazy Frog",
            "From the past to the present: pep up your life with 'Crazy Frog'! ", "Vo der Vergangenheit in die Moderne: Jeder kennt den 'Crazy Frog'!",
            "In 2005, Crazy Frog made it to the top of the UK charts...", "2005 Platz 1 der britischen Charts..."
                ));
            lessons.get(lessons.size()-1).tone = Instruments.octaveSynthIndex;
            lessons.get(lessons.size()-1).offset = -12;

        lessons.add(new Lesson(1,"I" , 1250,R.raw.lessonsupermario    , "Super Mario"  , "Super Mario ",
            "The beginning of the original theme of Super Mario - harder than it sounds... ", "Der Anfang des Originalthemes von Super Mario - klingt einfach, ist schwer.",
            "Released by Nintendo in 1985", "schon in 1985 von Nintendo veröffentlicht!"
                ));
            lessons.get(lessons.size()-1).offset = -14;
            lessons.get(lessons.size()-1).spacing = 24;
            lessons.get(lessons.size()-1).extraTime = 20;

        // ############### ADVANCED LESSONS START ###################
        lessons.add(new Lesson(2,"A" , 1303,R.raw.lessontwinklemultitouch    , "Twinkle Twinkle 3"  , "Twinkle Twinkle 3",
                "We play Twinkle Twinkle with accompany!", "Wir spielen Twinkle Twinkle mit Begleitung!",
                "Twinkle, twinkle, little star, how I wonder what you are.", "Twinkle, twinkle, little star, how I wonder what you are."
            ));
        // Applies to index 40, the first advanced lesson. From here the required level rises by
        // one per lesson, from 2 up to 17 for the last one, so these rows can show as locked.
        lessons.get(lessons.size()-1).offset = 0;

        lessons.add(new Lesson(3,"A" , 1307,R.raw.lessonbuntsinddiewaelder    , "An autumn song"  , "Bunt sind schon die Wälder",
            "In this well known German autumn song, the accompaniment consists of only one tone that is played in parallel to the melody!", "Bunt sind schon die Wälder! Manchmal besteht die Begleitung nur aus einem einzigen Ton, der parallel zur Melodie gespielt wird!",
            "Bunt sind schon die Wälder, gelb die Stoppelfelder, und der Herbst beginnt!", "Bunt sind schon die Wälder, gelb die Stoppelfelder, und der Herbst beginnt!"
                ));
            lessons.get(lessons.size()-1).offset = -9;
            lessons.get(lessons.size()-1).tone = Instruments.guitarIndex;

        lessons.add(new Lesson(4,"A" , 1306, R.raw.lessondreiklang1    , "Major Triads 1 "  , "Dreiklänge 1",
                    "The following song only consists of the major triads of the C,G and F-major chord. Do you realize that they all look the same? Be careful: don't lift your fingers too early!", "Folgender Song besteht nur aus den Dreiklängen der Akkorder C-dur, G-dur und F-dur. Siehst du, dass sie ziemlich ähnlich aussehen? Vorsicht: Finger nicht zu früh heben!",
                        "C-F-G-C", "C-F-G-C"
                ));
            lessons.get(lessons.size()-1).tone = Instruments.guitarIndex;
            lessons.get(lessons.size()-1).offset = -12;
            // accompanied is set true only here and for index 51; the constructor sets it false
            // for every other lesson.
            lessons.get(lessons.size()-1).accompanied = true;

        lessons.add(new Lesson(5,"A" , 1323, R.raw.lessongutermondacc    , "Guter Mond with Acc"  , "Guter Mond begleitet",
            "The German lullaby with some basic accompaniment on C,G and F. Don't release the keys too early!", "Das deutsche Abendlied mit einer einfachen Begleitung aus C,G und F. Pass auf, die Tasten nicht zu früh los zu lassen!",
            "Lets try!", "Los geht's!"
                ));
            lessons.get(lessons.size()-1).offset = -12;
            lessons.get(lessons.size()-1).spacing = 26;

        lessons.add(new Lesson(6,"A" , 1333, R.raw.lessonhappybirthday    , "Happy Birthday to you!"  , "Happy Birthday to you!",
            "Play the famous happy birthday song with some accompaniment!", "Spiel den berühmten Geburtstagssong mit ein bisschen Begleitung!",
            "Lets try!", "Los geht's!"
                ));
            lessons.get(lessons.size()-1).offset = 7;
            lessons.get(lessons.size()-1).spacing = 28;

        lessons.add(new Lesson(7,"A"      , 1304 ,R.raw.lessonkommteinvogel    , "Kommt ein Vogel"  , "Kommt ein Vogel",
            "A famous folk song from Austria! Your left hand needs to play C,G and F again. Don't release the key too early!", "Ein bekanntes Volkslied aus Österreich! Deine linke Hand muss wieder mit C,G und F begleiten - die Töne nicht zu früh loslassen!",
            "Kommt ein Vogel geflogen, setzt sich nieder auf mein' Fuß, hat ein' Zettel im Schnabel, von der Mutter ein' Gruß", "Kommt ein Vogel geflogen, setzt sich nieder auf mein' Fuß, hat ein' Zettel im Schnabel, von der Mutter ein' Gruß"
                ));
            lessons.get(lessons.size()-1).tone = Instruments.guitarIndex;
            lessons.get(lessons.size()-1).offset = -12;

        lessons.add(new Lesson(8,"A" , 1318,R.raw.lessonvivaldispring    , "Vivaldi - Four Seasons"  , "Vivaldi - Vier Jahreszeiten",
                "We are playing the 'Spring' out of four seasons from Vivaldi.", "Wir spielen den Frühling aus den 4 Jahreszeiten von Vivaldi.",
                "Lets try!", "Los geht's!"
            ));
            lessons.get(lessons.size()-1).offset = 0;
            lessons.get(lessons.size()-1).repeats = 1;
            // The only lesson whose hold time differs from the constructor default of 4.
            lessons.get(lessons.size()-1).holdTime = 90;
            lessons.get(lessons.size()-1).extraTime = 10;

        lessons.add(new Lesson(9,"A" , 1311, R.raw.lessongutenabendfull    , "Guten Abend, Gute Nacht"  , "Guten Abend, Gute Nacht",
            "The German lullaby in F-Major by Johannes Brahms now with accompaniment. Good luck!", "Das Gutenachtlied von Johannes Brahms mit Begleitung. Viel Erfolg!",
            "And lets go!", "Und leg los!"
                ));
            lessons.get(lessons.size()-1).offset = -17;
            lessons.get(lessons.size()-1).spacing = 20;
            // Tone, offset and spacing all apply to index 47, overriding three constructor
            // defaults.
            lessons.get(lessons.size()-1).tone = Instruments.electricPianoIndex;

        lessons.add(new Lesson(10,"A" , 1319,R.raw.lessonflohwalzer    , "Flea Waltz"  , "Flohwalzer",
            "The famous Flea Waltz, also called 'Chopsticks', is despite it's name not a waltz!", "Der beliebte Flohwalzer ist trotz seines Namens kein Walzer, sondern ein Polka im 4/4-Takt!",
            "Lets try!", "Los geht's!"
                ));
            lessons.get(lessons.size()-1).offset = 0;

        lessons.add(new Lesson(11,"A" , 1334,R.raw.lessonlagjagale    , "Lag Ja Gale (Indian)"  , "Lag Ja Gale (Indisch)",
            "One of the most famous Indian songs from Raja Mehdi Ali Khan. It was played in the movie 'Woh Kaun Thi'.", "Einer der populärsten indischen Songs, geschrieben von Raja Mehdi Ali Khan, erschienen im Film 'Woh Kaun Thi'.",
            "Lets try!", "Los geht's!"
                ));
            lessons.get(lessons.size()-1).offset = -5;
            lessons.get(lessons.size()-1).spacing = 24;

        lessons.add(new Lesson(12,"A" , 1310,R.raw.lessonbeatlesallmylovingfull    , "Beatles - All My Lovings 2"  , "Beatles - All My Lovings 2",
                "You already played 'All my Lovings' in Intermediate Lessons. Now try it with accompaniment!", "Du hast bereits 'All my Lovings' in den Fortgeschrittenen Lektionen gespielt. Nun probier es mit Begleitung!",
                " 'Close your eyes and I'll kiss you, Tomorrow I'll miss you, Remember I'll always be true! And then while I'm away I'll write home every day And I'll send all my loving to you'", "'Close your eyes and I'll kiss you, Tomorrow I'll miss you, Remember I'll always be true! And then while I'm away I'll write home every day And I'll send all my loving to you'"
            ));
        lessons.get(lessons.size()-1).offset = 0;
        lessons.get(lessons.size()-1).spacing = 26;

        lessons.add(new Lesson(13,"A" , 1305, R.raw.lessondreiklang    , "Major Triads 2 "  , "Dreiklänge 2",
                "The following song only consists of the major triads of the C,G and F-major chord, but it sounds quite awesome!", "Folgender Song besteht nur aus den Dreiklängen der Akkorder C-dur, G-dur und F-dur, aber er klingt ziemlich interessant!",
                "C-G-F-C-F-G-C", "C-G-F-C-F-G-C"
        ));
        lessons.get(lessons.size()-1).tone = Instruments.guitarIndex;
        lessons.get(lessons.size()-1).offset = -12;
        lessons.get(lessons.size()-1).spacing = 20;
        lessons.get(lessons.size()-1).accompanied = true;

        lessons.add(new Lesson(14,"A" , 1300,R.raw.lessonpinkpanther    , "Pink Panther"  , "Pink Panther",
                "An epic hard song. Almost impossible to beat, but you can do it with training.", "Dies hat epische Schwierigkeit. Fast unmöglich zu besiegen, aber du kannst ihn mit Übung schlagen!",
                "", ""
        ));
        // Offset -24 for index 52, which requires level 14.
        lessons.get(lessons.size()-1).offset = -24;

        lessons.add(new Lesson(15,"A" , 1321,R.raw.lessonbrotherjacobcanon    , "Brother Jacob Canon"  , "Bruder Jakob Kanon",
                "You know when many people sing Brother jacob as a canon? Try to play it!", "Kennst du es, wenn mehrere Menschen Bruder Jakob im Canon singen? Versuch, es zu spielen!",
                "Lets try!", "Los geht's!"
        ));
        lessons.get(lessons.size()-1).offset = -12;

        lessons.add(new Lesson(16,"A" , 1313  ,R.raw.lessonmozart40hard     , "Mozart's symphony 40"  , "Mozarts Symphonie Nr. 40",
            "The second last symphony of Wolfgang Amadeus Mozart sounds even more dramatic with accompaniment!", "Die vorletzte Symphonie von Wolfgang Amadeus Mozart klingt mit Begleitung noch dramatischer!",
            "Lets try!", "Los geht's!"
                ));
            lessons.get(lessons.size()-1).offset = 10;
            lessons.get(lessons.size()-1).spacing = 26;

        lessons.add(new Lesson(17,"A" , 1325,R.raw.lessonminuettegacc    , "Bach's Menuett in G Acc"  , "Bach's Menuett in G Begl.",
                "The menuett by Johann Sebastian Bach, played by the original sheet music!", "Das Menuett von Johann Sebastian Bach, gepielt nach dem originalen Noten!",
                "Lets try!", "Los geht's!"
            ));
        // Last entry, index 55, requiring level 17; the list then holds 56 items including the
        // placeholder.
        lessons.get(lessons.size()-1).offset = -7;
        lessons.get(lessons.size()-1).spacing = 26;
    }

    /**
     * One catalogue entry: fixed parameters from createLessonList plus the mutable progress value
     * and the row view from the latest rebuild.
     */
    static class Lesson {
        LessonLevel level;
        int rewardPoints;
        int requiredPoints;
        String title;
        String titleAlt;
        String description;
        /**
         * Every lesson starts on the premium piano index; some entries in createLessonList replace
         * it right after construction.
         */
        public int tone = Instruments.premiumPianoIndex;
        boolean flagF;
        boolean accompanied;
        int resId;
        int offset;
        int spacing;
        int repeats;
        int extraTime;
        int holdTime;
        /**
         * In this class 100 marks completion and colours the row, and 0 combined with an
         * insufficient level locks the lesson.
         */
        int progress; // 0% to 100%
        /**
         * Row view from the most recent buildLessonWidgets; replaced on each rebuild.
         */
        View layout;
        // The lesson number (its index in lessons) and its English title, as the server knows them.
        final int id;
        final String name;

        /**
         * requiredPoints is the achievement level needed, categoryCode picks the tier and
         * rewardPoints is the value that decides whether a row gets a start button.
         */
        Lesson (int requiredPoints, String categoryCode, int rewardPoints, int resId, String englishTitle, String germanTitle, String englishDescription, String germanDescription, String titleAlt, String titleAltGerman) {
            flagF = false;
            accompanied = false;
            progress = 0;
            title = "";
            titleAlt = "";
            description = "";
            // Defaults that createLessonList may override right after construction: offset -5,
            // spacing 22, one repeat, no extra time, hold time 4.
            offset = -5;
            spacing = 22;
            repeats = 1;
            extraTime = 0;
            holdTime = 4;

            // Requires initLevels to have run; an unknown code yields the empty tier, whose
            // lessons are never drawn.
            level = LessonLevel.levelForCode(categoryCode);
            this.rewardPoints = rewardPoints;
            this.requiredPoints = requiredPoints;
            this.resId = resId;
            // Read before the add that follows construction, so it equals the slot the lesson will
            // occupy: the placeholder gets 0, the first real lesson 1.
            id = lessons.size();
            name = englishTitle;

            // Use the German texts if the app language is German
            if (Keyboard.settings.getResourceString(R.string.language).equals("de")) {
                this.title = germanTitle;
                this.titleAlt = titleAltGerman;
                this.description = germanDescription;
            } else {
                // Any language value other than de falls back to the English texts.
                this.title = englishTitle;
                this.titleAlt = titleAlt;
                this.description = englishDescription;
            }
        }
    }

    // Shows the welcome text while no level is selected
    private void updateWelcomeText () {
        // Show special welcome if the user has passed no lessons so far
        boolean emptyLessons = true;
        // Starts at 1 so the empty tier at index 0 is not counted.
        int i = 1;
        while (i < LessonLevel.levels.length) {
            if (LessonLevel.levels[i].lastCompletedLesson > 0) {
                emptyLessons = false;
            }
            i+=1;
        }
        // LessonLevel does not override equals, so this is an identity check against the empty
        // tier; while a tier is selected, the welcome text set by its click handler is left alone.
        if (currentLevel.equals(LessonLevel.levels[0])) {
            // Example: nothing completed in any tier gives the first-lesson prompt; one completed
            // beginner lesson at index 3 gives the general welcome.
            if (emptyLessons) {
                ((TextView) findViewById(R.id.LessonsWelcome)).setText(Keyboard.settings.getResourceString(R.string.LearningLesson1));
            } else {
                ((TextView) findViewById(R.id.LessonsWelcome)).setText(Keyboard.settings.getResourceString(R.string.LearningWelcome));
            }
        }
    }

    // Stores the index of the last completed lesson in each level
    private void refreshProgress () {
        // Ascending scan, so for completed beginner lessons at 2 and 7 the beginner tier ends with
        // 7; each lesson writes into its own tier object, so the three tiers are tracked
        // separately.
        for (int i=1;i<lessons.size();i++) {
            if (lessons.get(i).progress == 100) {
                lessons.get(i).level.lastCompletedLesson = i;
            }
        }
        updateWelcomeText();
    }

    /**
     * Linear search from index 0 for the first non-null lesson whose rewardPoints equals resID,
     * returning 0 when nothing matches. The placeholder at index 0 has reward value 100, so a
     * result of 0 comes back both for 100 and for no match.
     */
    public static int indexOfLesson (int resID, ArrayList<Lesson> lessons) {
        int i = 0;
        while (i < lessons.size()) {
            if (lessons.get(i) != null && lessons.get(i).rewardPoints == resID) {
                return i;
            }
            i += 1;
        }
        return 0;
    }


    // Selects the advanced level, or goes back if it is already selected.
    public void AdvancedClicked(View view) {
        // Toggle: a second press on the selected tier goes back to the tier choice through
        // onBackPressed. This button stays visible after selection while the other two are hidden,
        // so it is the one that can be pressed again.
        if (currentLevel.levelCode.equals("A")) {
            onBackPressed();
            AppUtils.log("Back");
        } else {
            // Fetched from the levels array so the identity test in buildLessonWidgets matches the
            // lessons' tier.
            currentLevel = LessonLevel.levelForCode("A");
            findViewById(R.id.IntermediateButton).setVisibility(View.GONE);
            findViewById(R.id.BeginnerButton).setVisibility(View.GONE);
            findViewById(R.id.ChooseLevel).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.LessonsWelcome)).setText(AppUtils.fillPlaceholder(Keyboard.settings.getResourceString(R.string.LessonAdvancedWelcome), "" + LessonLevel.levels[3].requiredPoints));
            // Rows are built after currentLevel changes, since the builder filters by it; the
            // welcome placeholder above gets the tier's 180.
            buildLessonWidgets();
        }
    }

    /**
     * Same toggle as AdvancedClicked for the beginner tier; its welcome placeholder gets 60.
     */
    public void BeginnerClicked(View view) {
        if (currentLevel.levelCode.equals("B")) {
            onBackPressed();
            AppUtils.log("Back");
        } else {
            currentLevel = LessonLevel.levelForCode("B");
            findViewById(R.id.IntermediateButton).setVisibility(View.GONE);
            findViewById(R.id.AdvancedButton).setVisibility(View.GONE);
            findViewById(R.id.ChooseLevel).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.LessonsWelcome)).setText(AppUtils.fillPlaceholder(Keyboard.settings.getResourceString(R.string.LessonBeginnerWelcome), "" + LessonLevel.levels[1].requiredPoints));
            buildLessonWidgets();
        }
    }

    /**
     * Same toggle for the intermediate tier; its welcome placeholder gets 120, and the old and new
     * tier codes are logged around the switch.
     */
    public void IntermediateClicked(View view) {
        if (currentLevel.levelCode.equals("I")) {
            onBackPressed();
            AppUtils.log("Back **********************");
        } else {
            AppUtils.log("Old Kategory is " + currentLevel.levelCode + " ******************");
            currentLevel = LessonLevel.levelForCode("I");
            AppUtils.log("New Kategory is " + currentLevel.levelCode + " ******************");
            findViewById(R.id.BeginnerButton).setVisibility(View.GONE);
            findViewById(R.id.AdvancedButton).setVisibility(View.GONE);
            findViewById(R.id.ChooseLevel).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.LessonsWelcome)).setText(AppUtils.fillPlaceholder(Keyboard.settings.getResourceString(R.string.LessonIntermediateWelcome), "" + LessonLevel.levels[2].requiredPoints));
            buildLessonWidgets();
        }
    }


    /**
     * Finds the lesson through the Integer tag set in buildLessonWidgets; a view with a null tag
     * would throw on unboxing and one with a non-Integer tag would fail the cast.
     */
    public void StartLesson(View view) {
        // Dont do anything when touching the welcome lesson
        if ((Integer) view.getTag() == 0) { return; }

        // Locked when the lesson needs more than the achievement level, was never started and the
        // high-quality setting is off. Example: required 17, level 5, progress 0 builds the popup
        // with 17 and 5 filled in.
        if (lessons.get((Integer) view.getTag()).requiredPoints > Achievements.AchievementHelper.getLevel() && lessons.get((Integer) view.getTag()).progress == 0 && !Keyboard.settings.isHighQuality()) {
            // The first placeholder takes the required level and the second the current one; the
            // how-to-level-up text is appended after two <br> tags.
            String text = AppUtils.fillTwoPlaceholders(Keyboard.settings.getResourceString(R.string.SorryNoLesson),
                    String.valueOf(lessons.get((Integer) view.getTag()).requiredPoints),String.valueOf(Achievements.AchievementHelper.getLevel()))
                    + "<br><br>" + Keyboard.settings.getResourceString(R.string.HowToLevelUp);

            // The popup gets this activity, the built text and an OK label, then a teacher icon of
            // 30 by 30 dp converted to pixels.
            PopupDialog dialog = new PopupDialog(this, null, text, Keyboard.settings.getResourceString(R.string.OK));
            dialog.addIcon(this, R.drawable.teacher, Keyboard.settings.dpToPx(30), Keyboard.settings.dpToPx(30));
        } else {
            Keyboard.settings.saveSettings("Lesson", false);
            // Stores the list index taken from the tag, which equals the lesson's id because id
            // was its index at construction.
            Keyboard.settings.setChosenLesson((Integer)view.getTag());
            Keyboard.settings.sendAsync("Lesson", "Chose " + Keyboard.settings.getChosenLesson());
            startActivity(new Intent(this, Main.class));
        }
    }

    // Detect when the user wants to go back to the level selection
    @Override
    public void onBackPressed () {
        if (!currentLevel.levelCode.equals(LessonLevel.levels[0].levelCode)) {
            // Change category back to default (invalid) if it was not already
            currentLevel = LessonLevel.levels[0];
            String string = "Lesson: onBack: Selected category is " + currentLevel.levelCode;
            AppUtils.log(string);
            findViewById(R.id.ChooseLevel).setVisibility(View.VISIBLE);
            findViewById(R.id.IntermediateButton).setVisibility(View.VISIBLE);
            findViewById(R.id.BeginnerButton).setVisibility(View.VISIBLE);
            findViewById(R.id.AdvancedButton).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.LessonsWelcome)).setText(R.string.LearningWelcome);
            ((LinearLayout) findViewById(R.id.LessonsList)).removeAllViews();
        } else {
        // Otherwise go back to menu
            super.onBackPressed();
        }
    }


    //Setup the Activity.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The whole setup sits in a try for OutOfMemoryError, so a failure while inflating the
        // layout or loading backgrounds is logged and reported instead of ending the app; whatever
        // was set before the failure remains.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_lessons);
            Keyboard.settings.initActivity(this);

            // The static array can be null when the activity is created; this is reported as an
            // error event and repaired before currentLevel reads it.
            if (LessonLevel.levels == null) { // Load levels if they are missing
                Keyboard.settings.sendAsync("e", "Lesson Categories was null onCreate");
                LessonLevel.initLevels();
            }
            // currentLevel is an instance field, so each new activity instance starts with no tier
            // selected.
            if (currentLevel == null) { // Default to the empty level, i.e. no level selected
                currentLevel = LessonLevel.levels[0];
            }
            // The low-memory background is set first; if loading the full drawable on the next
            // line throws OutOfMemoryError, the catch leaves the low-memory one in place.
            findViewById(R.id.LessonsLayout).setBackgroundResource(R.drawable.learningbackgroundlowmem);
            findViewById(R.id.LessonsLayout).setBackgroundResource(R.drawable.learningbackground);

        } catch (OutOfMemoryError e) {
            AppUtils.log("Lessons: out of memory.");
            Keyboard.settings.sendAsync("e", "Out of Memory in Lessons.");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reports the exit after the superclass teardown has run.
        Keyboard.settings.sendAsync("Lesson", "Quit Activity");
    }

    @Override
    public void onPause () {
        super.onPause();
        // Settings are saved on every pause, so progress stored there survives the activity going
        // to the background.
        Keyboard.settings.saveSettings("", false);
    }

    @Override
    public void onResume () {
        super.onResume();
        Chat.Companion.attachActivity(this);
        // Checked again because onResume runs on every return, and the code after it reads levels
        // through refreshProgress and buildLessonWidgets.
        if (LessonLevel.levels == null) {
            Keyboard.settings.sendAsync("e", "Lesson Categories was null onResume");
            LessonLevel.initLevels();
        }
        Keyboard.settings.sendAsync("Lesson", "Resume");
        // After a process restart the screen can come back without the app's start: the list is
        // then empty, and the start's init builds it with the stored progress.
        if (lessons.isEmpty()) {
            Keyboard.settings.sendAsync("e", "Lessons: There were no lessons.");
            Keyboard.settings.initAll(this);
        }
        ((TextView) findViewById(R.id.LessonsHeadLine)).setTypeface(Keyboard.settings.getHeadlineFont(), Typeface.BOLD);
        // Applies the standard font across the whole layout tree after the headline typeface has
        // been set.
        Keyboard.settings.applyFontRecursive((ViewGroup) findViewById(R.id.LessonsLayout));
        Keyboard.settings.setStatus("",false);

        // Recalculate progress of lessons
        refreshProgress();
        updateWelcomeText();
        // Rebuilt last so row colours and labels reflect the progress just recomputed and the
        // current tier; with no tier selected it only clears the list.
        buildLessonWidgets();
    }
}
