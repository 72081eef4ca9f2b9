/*
 * A background thread that sends one sync request as a multipart form and copies the reply into
 * shared static state on Keyboard, Chat, ChartPanel, Lessons, Instruments and BackingTrack. The
 * form carries the device id, a chat id, two password hashes, language, key-press count and a data
 * version. The reply is read as indexed string fields. Fields 0 and 1 are always applied, and the
 * rest is applied only when field 2 is not "-1". After that, a running index x walks through
 * count-prefixed blocks in a fixed order. onDone runs on success, and any exception makes the
 * thread log and run onError instead.
 */
package org.obvibex.keyboard

import app.ads.MultipartUtility
import app.popup.AppUtils
import app.popup.CountryHelper

/**
 * A chatId of zero or less means the stored id is used. An empty username or password means the
 * stored credentials are used. Both callbacks may be null, and they run on this worker thread.
 */
class AchievementsSyncThread(val chatId:Int, val username:String, val password:String, val onDone : Runnable?, val onError : Runnable?) : Thread() {

    override fun run() {
        try {
            val multipart = MultipartUtility("https://keys.example/keyboard/downloadachievements153326123.php", "UTF-8")
            multipart.addHeaderField("User-Agent", "Music Keyboard")

            val deviceId = Keyboard.getDeviceSerial();
            // Add content text values
            multipart.addFormField("did", deviceId);
            // Without a positive chat id the stored one is sent in its place.
            if (chatId > 0) {
                multipart.addFormField("cid", "" + chatId);
            } else {
                multipart.addFormField("cid", "" + Keyboard.getCacheTimestamp());
            }
            // The supplied user name and password are used only when both are non-empty; otherwise the
            // stored user name and password are hashed instead.
            if (username != "" && password != "") {
                // With supplied credentials, npw pairs the password with chatId exactly as it was
                // passed. With stored credentials, it pairs the stored password with the stored
                // id.
                multipart.addFormField("pw", LoginDialog.hashPassword(username, password));
                multipart.addFormField("npw",
                    "" + LoginDialog.hashPasswordWithId(chatId.toLong(), password));
            } else {
                multipart.addFormField("pw",
                    LoginDialog.hashPassword(Keyboard.getUsername(), Keyboard.getPassword()));
                multipart.addFormField("npw",
                    "" + LoginDialog.hashPasswordWithId(Keyboard.getCacheTimestamp(),
                        Keyboard.getPassword()));
            }
            multipart.addFormField("ver", "306");
            multipart.addFormField("lang", CountryHelper.getLanguageCode(Keyboard.getLanguage()));

            multipart.addFormField("ns", Keyboard.getKeyPresses().toString());

            // dv becomes -1 when a positive chatId differs from the stored id, or when
            // Chat.aboCount or Chat.flameCount is positive. For example, stored id 0 and chatId 42
            // give -1. Otherwise dv is the current data version.
            if ((!(Keyboard.getCacheTimestamp().toLong() == chatId.toLong()) && chatId > 0)
                || Chat.aboCount > 0 || Chat.flameCount > 0) {
                multipart.addFormField("dv", "-1");
            } else {
                multipart.addFormField("dv", "" + Keyboard.getDataVersion());
            }


            val response = multipart.finish()

            AppUtils.log(
                "PW Room: Achievements Response: " + response + " with version 306"
            );
            // Fields 0 and 1 are read before the news check, so even a "no news" reply must have
            // at least two numeric fields.
            Keyboard.setServerDay(response[0].toInt())
            AppUtils.log("Last Server Day was " + Keyboard.getLastServerDay());

            Keyboard.setSyncValueAfterDay(response[1].toInt())

            // Field 2 is compared only with the literal "-1". Fields 3 to 5 are applied whether or
            // not a chat id is stored.
            if (response[2] != "-1") {
                AppUtils.log(
                    "Achievements: News, because response was " + response[2] + " while our dataversion was " + Keyboard.getDataVersion()
                );
                Chat.chatIntC = response[3].toInt()
                Chat.chatIntD = response[4].toInt()
                Chat.envelopes = response[5].toInt()
                // Fields 6 to 15 are only applied when a chat id is stored, but they are
                // still positional, so field 16 stays at the same index either way.
                if (Keyboard.getCacheTimestamp() > 0L) {
                    // We are the user: store the dataversion
                    Keyboard.setDataVersion(response[6].toInt());
                }
                AppUtils.log(
                    "Achievements: N: Dataversion for our chatid "
                            + Keyboard.getCacheTimestamp()
                            + " is now " + Keyboard.getDataVersion() + "!"
                );
                if (Keyboard.getCacheTimestamp() > 0L) {
                    val newTime = response[7].toInt()
                    // The days played only move forward, never back.
                    if (newTime.toLong() > Keyboard.daysPlayed) {
                        Keyboard.setDaysPlayed(newTime)
                    }
                }
                if (Keyboard.getCacheTimestamp() > 0L) {
                    ChartPanel.newLikes = response[8].toInt()
                }
                if (Keyboard.getCacheTimestamp() > 0L) {
                    ChartPanel.songLikes = response[9].toInt()
                }
                if (Keyboard.getCacheTimestamp() > 0L) {
                    ChartPanel.subscribers = response[10].toInt()
                    AppUtils.log("Achievements: half way!");
                }
                AppUtils.log(
                    "Achievements: newlikes is now " + ChartPanel.newLikes + " and likes is " + ChartPanel.songLikes
                );
                if (Keyboard.getCacheTimestamp() > 0L) {
                    val newDate = response[11].toInt()
                    ChartPanel.newDate = newDate
                }
                if (Keyboard.getCacheTimestamp() > 0L) {
                    val temp = response[12].toInt()
                    // Level points only go up, and negative values are ignored. For example,
                    // stored 500 and a reply of 480 keep 500.
                    if (temp >= 0 && temp >= Keyboard.getLevelPoints()) {
                        Keyboard.setLevelPoints(temp);
                    }
                }
                if (Keyboard.getCacheTimestamp() > 0L) {
                    val temp = response[13].toInt()
                    if (temp >= 0) {
                        ChartPanel.songsInCharts = temp
                    }
                }
                if (Keyboard.getCacheTimestamp() > 0L) {
                    val temp = response[14].toInt()
                    if (temp >= 0) {
                        Keyboard.setGold(temp)
                    }
                }
                if (Keyboard.getCacheTimestamp() > 0L) {
                    Chat.admin = response[15].toInt();
                    AppUtils.log("Admin is: " + Chat.admin);
                }
                val ignoredby = response[16];
                AppUtils.log("Achievements: We are banned by " + ignoredby);
                // For example, "12,34,," splits into "12","34","","". The last non-empty entry is
                // at index 1, so take(2) keeps "12" and "34". If every entry is empty, indexOfLast
                // is -1 and take(0) leaves no ids.
                val separated = ignoredby.split(",")
                var bannedIds = listOf<String>();
                if (!separated.isEmpty()) {
                    // Drop trailing empty entries
                    bannedIds = separated.take(separated.indexOfLast { !it.isEmpty() } + 1);
                }
                Chat.bannedBy = ArrayList();
                for (bannedId in bannedIds.toList()) {
                    // Ids of zero or less are skipped. A non-numeric id throws, which sends the
                    // thread to onError.
                    if (bannedId.toInt() > 0) {
                        Chat.bannedBy.add(bannedId.toInt());
                        AppUtils.log("Achievements: Added ignore from " + bannedId);
                    }
                }
                // The favorite count sits at field 17, so entries start at 18 with seven fields
                // each. For example, two favorites use fields 18 to 31, and the ignore count is
                // then read at 32.
                var x = 18;
                var favoritecount = response[17].toInt()
                AppUtils.log("Achievements: We got " + favoritecount + " favorites!");
                if (favoritecount > 0) {
                    // The favorite set is replaced only when the count is positive. A count of 0
                    // keeps the favorites already held.
                    ChartPanel.ChartIdSet.clear();
                    for (i in 0 until favoritecount) {
                        val chartid = response[x].toInt()
                        val artist = response[x+1];
                        val title = response[x+2];
                        val country = response[x+3];
                        val chatid = response[x+4].toInt()
                        val cover = response[x+5].toInt()
                        val hdfile = response[x+6];
                        x++
                        x++
                        x++
                        x++
                        x++
                        x++
                        x++
                        AppUtils.log("Achievements: Adding favorite " + title + "!");
                        ChartPanel.ChartIdSet
                            .addFavorite(chartid, artist,
                                title,country, chatid, cover, hdfile);
                    }
                }
                // Ignored users take three fields each: device id, chat id and name. As with
                // favorites, the old list is cleared only when the count is positive.
                var ignorecount = response[x].toInt()
                x++
                AppUtils.log("Achievements: We got " + ignorecount + " ignores!");
                if (ignorecount > 0) {
                    Chat.ignoredUsers.clear();

                    for (i in 0 until ignorecount) {
                        val deviceid = response[x]
                        val chatid = response[x+1].toLong()
                        val name = response[x+2];
                        Chat.ignoredUsers.add(Chat.ChatRoom(deviceid, chatid, name))
                        x++
                        x++
                        x++
                    }
                }
                var instrumentcount = response[x].toInt()
                x++
                AppUtils.log("Achievements: We got " + instrumentcount + " instruments!");

                // When no chat id is stored yet and a positive chatId was supplied, both code
                // tables are blanked for indices 0 to 3332. The unlock loop below then refills
                // them from the reply alone.
                if (Keyboard.getCacheTimestamp() == 0L && chatId > 0) {
                    // We just got the user.. Reinitialize instruments
                    var i = 0
                    while (i < 3333) {
                        Keyboard.getInstrumentCodes()[i] = "";
                        i++;
                    }
                    i = 0
                    while (i < 3333) {
                        Keyboard.getDrumCodes()[i] = ""
                        i++;
                    }
                    // and after that we will set them all to what we got
                }

                // Each instrument entry is one item id. Every instrument with that id is unlocked,
                // and its unlock code goes into the instrument code table at the same list index.
                // A positive drum index also fills the drum code table and sets that drum's silent
                // flag.
                for (i in 0 until instrumentcount) {
                    var itemid = response[x].toInt()
                    if (itemid == 0) {
                        itemid = 1326 // 0 stands for item 1326
                    }
                    val instruments = Instruments.instruments
                    for (f in 0 until instruments.size) {
                        if (instruments.get(f).instrumentId == itemid) {
                            instruments.get(f).setUnlockRequired(false)
                            Keyboard.getInstrumentCodes()[f] = instruments.get(f).getUnlockCode()
                        }
                    }
                    val drumnr = BackingTrack.findDrumIndex(itemid);
                    if (drumnr > 0) {
                        Keyboard.getDrumCodes()[drumnr] = BackingTrack.drums[drumnr].previewKey
                        BackingTrack.drums[drumnr].silent = true;
                    }
                    x++
                }

                var lessoncount = response[x].toInt()
                x++
                AppUtils.log("Achievements: We got " + lessoncount + " lessons!");
                // Lesson entries take two fields each: lesson id, then progress. Progress is only
                // raised, never lowered.
                for (i in 0 until lessoncount) {
                    val lessonNr = response[x].toInt()
                    val lessonprogress = response[x + 1].toInt()
                    x++
                    x++

                    val lessons = Lessons.lessons
                    for (l in 1 until lessons.size) {
                        val tutorial = lessons.get(l)
                        if (tutorial.id == lessonNr) {
                            if (lessonprogress > tutorial.progress) {
                                tutorial.progress = lessonprogress
                            }
                        }
                    }


                }
                // The mastered count is rebuilt from scratch by counting lessons from index 1 on
                // whose progress is exactly 100.
                Keyboard.setLessonsMastered(0)
                for (l in 1 until Lessons.lessons.size) {
                    val t = Lessons.lessons[l]
                    if (t.progress == 100) {
                        Keyboard.setLessonsMastered(Keyboard.getLessonsMastered() + 1)
                    }
                }

                // Four fixed scalar fields follow the lesson block, in this order.
                Keyboard.setSyncValueAfterLessons(response[x].toInt())
                x++
                Keyboard.setLastChallengeDay(response[x].toInt())
                x++
                Keyboard.setLessonPoints(response[x].toInt())
                x++
                Keyboard.setLessonStars(response[x].toInt())
                x++
                var abocount = response[x].toInt()
                x++
                AppUtils.log("Achievements: Abos is now  " + ChartPanel.subscribedChartIds);
                AppUtils.log("Achievements: We got " + abocount + " abos!");
                // Unlike favorites and ignores, the subscription list is always cleared, so a
                // count of 0 empties it.
                ChartPanel.subscribedChartIds.clear();
                for (i in 0 until abocount) {
                    ChartPanel.subscribedChartIds.add(response[x].toLong())
                    x++
                }
                AppUtils.log("Achievements: Abos is now  " + ChartPanel.subscribedChartIds);
                // Four layout values come next, and the treasure info is the final field, stored
                // as a raw string.
                Keyboard.setVolumeLevel(response[x].toInt());
                x++
                Keyboard.setKeyWidth(response[x].toInt());
                x++
                Keyboard.setKeyHeight(response[x].toInt());
                x++
                Keyboard.setCellHeight(response[x].toInt());
                x++
                AppUtils.log("Achievements: Got treasures.")
                Keyboard.setTreasureInfo(response[x]);

            } else {
                AppUtils.log("Achievements: No News!");
            }

            // onDone runs after both the news and the no-news paths.
            if (onDone != null) {
                AppUtils.log("Room: Load Achievements onfinish ");
                onDone.run()
            }
        } catch(ex: Exception) {
            AppUtils.log("Achievements: Exception loading Achievements: " + AppUtils.getStackTraceString(ex));
            if (onError != null) {
                onError.run()
            }
        }

    }

}
