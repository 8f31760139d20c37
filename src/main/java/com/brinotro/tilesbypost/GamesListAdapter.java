/*
 * Flattens three lists of games into one sectioned list of rows for an Android list view, and
 * binds each row to its layout. UpdateGames sorts the lists and rebuilds allItemsList, where each
 * ArrayListItemType entry holds a layout resource, a view-type index and, for game rows, the game.
 * getView inflates or reuses a view for that layout and fills it according to the view type.
 * Header, footer, prompt and start-game rows carry no game, so isEnabled makes them unclickable
 * and getItem returns null for them. Until UpdateGames is first called, allItemsList is empty and
 * the list shows no rows.
 */
package com.brinotro.tilesbypost;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GamesListAdapter extends BaseAdapter {
    /**
     * Expiry windows in days, counted from a game's LastMoveDate. These fields are public and
     * mutable, and getView reads them on every bind, so a change affects rows drawn after it.
     */
    public int UNRANKED_DAYS_TO_EXPIRE = 30;
    public int RANKED_DAYS_TO_EXPIRE = 3;
    /**
     * UpdateGames replaces these three lists with the caller's list references.
     */
    ArrayList<Game> yourMoveGames = new ArrayList<Game>();
    ArrayList<Game> theirMoveGames = new ArrayList<Game>();
    ArrayList<Game> finishedGames = new ArrayList<Game>();
    /**
     * The flattened rows in display order; an index here is the list position used by getCount,
     * getItem, getView and getItemViewType.
     */
    ArrayList<ArrayListItemType> allItemsList = new ArrayList<ArrayListItemType>();
    Resources resources;

    public GamesListAdapter(Resources resources) {
        this.resources = resources;
    }

    /**
     * The lists are sorted in place, so the caller's own lists are reordered too. Every game must
     * have a non-null LastMoveDate, or the comparators fail.
     */
    public void UpdateGames(ArrayList<Game> yourMoveGames, ArrayList<Game> theirMoveGames, ArrayList<Game> finishedGames) {
        this.yourMoveGames = yourMoveGames;
        this.theirMoveGames = theirMoveGames;
        this.finishedGames = finishedGames;

        allItemsList.clear();

        // Games where it is your move are sorted oldest move first, so the games that have waited
        // longest appear at the top.
        Collections.sort(yourMoveGames, new Comparator<Game>() {
            @Override
            public int compare(Game lhs, Game rhs) {
                return lhs.LastMoveDate.compareTo(rhs.LastMoveDate);
            }
        });

        // Games where it is the opponent's move are sorted newest move first.
        Collections.sort(theirMoveGames, new Comparator<Game>() {
            @Override
            public int compare(Game lhs, Game rhs) {
                return rhs.LastMoveDate.compareTo(lhs.LastMoveDate);
            }
        });

        // Finished games are also sorted newest first.
        Collections.sort(finishedGames, new Comparator<Game>() {
            @Override
            public int compare(Game lhs, Game rhs) {
                return rhs.LastMoveDate.compareTo(lhs.LastMoveDate);
            }
        });

        // The start-game row is always the first row, even when there are no games.
        allItemsList.add(new ArrayListItemType(R.layout.game_row_start_game, 0));

        // With no games at all, the list holds only the start-game row.
        if (this.yourMoveGames.size() + this.theirMoveGames.size() + this.finishedGames.size() > 0) {

            allItemsList.add(new ArrayListItemType(R.layout.game_row_your_move_header, 1));

            // The your-move section always shows when any game exists; if it has no games, a
            // prompt row stands between its header and footer.
            if (this.yourMoveGames.size() == 0)
                allItemsList.add(new ArrayListItemType(R.layout.game_row_your_move_prompt, 2));
            else {
                for (Game game : this.yourMoveGames) {
                    allItemsList.add(new ArrayListItemType(game, R.layout.game_row_your_move, 3));
                }
            }

            allItemsList.add(new ArrayListItemType(R.layout.game_row_footer, 4));

            // The their-move section is left out completely when it has no games, including its
            // header and footer.
            if (this.theirMoveGames.size() > 0) {
                allItemsList.add(new ArrayListItemType(R.layout.game_row_their_move_header, 5));

                for (Game game : this.theirMoveGames) {
                    allItemsList.add(new ArrayListItemType(game, R.layout.game_row_their_move, 6));
                }

                allItemsList.add(new ArrayListItemType(R.layout.game_row_footer, 4));
            }

            if (this.finishedGames.size() > 0) {
                allItemsList.add(new ArrayListItemType(R.layout.game_row_finished_header, 7));

                for (Game game : this.finishedGames) {
                    // A finished game is shown as a plain finished row only after its result has
                    // been seen or if it was rejected. Otherwise it uses the your-move layout and
                    // type 3, where getView replaces its text with a game-over prompt.
                    if (game.GameOverResultSeen == true || game.Rejected == true)
                        allItemsList.add(new ArrayListItemType(game, R.layout.game_row_finished, 8));
                    else
                        allItemsList.add(new ArrayListItemType(game, R.layout.game_row_your_move, 3));
                }

                allItemsList.add(new ArrayListItemType(R.layout.game_row_footer, 4));
            }
        }

        // This tells the list view to query getCount and getView again for the rebuilt rows.
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        // This must cover every viewType used in allItemsList, which are 0 to 8; a new row type
        // needs this count raised.
        return 9;
    }

    @Override
    public int getCount() {
        return allItemsList.size();
    }

    @Override
    public Object getItem(int position) {
        return allItemsList.get(position).game;
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so it does not stay the same for a game when UpdateGames
        // reorders the rows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View theView;
        // Each view type maps to a single layout, and the list view only passes back views of the
        // same type, so a recycled view already has the right layout.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int resID = allItemsList.get(position).layoutID;
            theView = inflater.inflate(resID, parent, false);
        } else
            theView = convertView;

        ArrayListItemType itemType = allItemsList.get(position);
        final Game game = itemType.game;

        // Rows without a game have static content. Only the start-game row needs a click listener,
        // and it is set again on every bind.
        if (game == null) {
            if (itemType.viewType == 0) {
                Button btn = (Button) theView.findViewById(R.id.game_row_start_game_button);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MainActivity.mainContext, CreateNewGameView.class);
                        // The new-game screen receives the count of unanswered random games along
                        // with the request.
                        intent.putExtra("com.TilesByPostBase.MaxRandomGamesDetected", MainActivity.GetUnansweredRandomGamesCount());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        MainActivity.mainContext.startActivity(intent);
                    }
                });
            }
            return theView;
        }

        // Some row layouts may not contain the chat indicator, so it is looked up and
        // null-checked.
        View chatIndicator = theView.findViewById(R.id.game_row_chat_indicator);

        if (chatIndicator != null) {
            // Unread count is the last message index minus the last viewed index. For example, 5
            // messages with LastMessageViewedIndex 2 gives 5 - 1 - 2 = 2 unread, and the indicator
            // shows.
            int numberOfUnreadMessages = game.Messages.size() - 1 - game.LastMessageViewedIndex;

            if (numberOfUnreadMessages > 0) {
                chatIndicator.setVisibility(View.VISIBLE);
            }
            else {
                chatIndicator.setVisibility(View.GONE);
            }
        }

        String vsPlayername = game.GetOpponentName();

        switch (itemType.viewType) {
            // Type 3 covers games where it is your move and also finished games whose result has
            // not been seen.
            case 3: {
                ImageView trophy = (ImageView) theView.findViewById(R.id.ranked_game_trophy);
                TextView tileLetter = (TextView) theView.findViewById(R.id.tile_letter);
                TextView topLine = (TextView) theView.findViewById(R.id.top_text);
                TextView middleLine = (TextView) theView.findViewById(R.id.middle_text);
                TextView bottomLine = (TextView) theView.findViewById(R.id.bottom_text);

                // Ranked games show a trophy; unranked games show the opponent's initial instead,
                // or a blank tile if there is no name.
                if (game.IsRanked) {
                    trophy.setVisibility(View.VISIBLE);
                    tileLetter.setVisibility(View.GONE);
                } else {
                    trophy.setVisibility(View.GONE);
                    if (vsPlayername != null && vsPlayername.length() > 0) {
                        tileLetter.setText(vsPlayername.substring(0, 1).toUpperCase());
                    }
                    else
                        tileLetter.setText("");
                    tileLetter.setVisibility(View.VISIBLE);
                }

                // With no opponent name yet, the top line depends on whether any move has been
                // made.
                if (vsPlayername == null || vsPlayername.length() == 0) {
                    if (game.AllMoves.size() == 0)
                        topLine.setText(resources.getString(R.string.MakeYourFirstPlay));
                    else {
                        topLine.setText(resources.getString(R.string.FindingAnOpponent));
                    }
                }
                else {
                    topLine.setText(resources.getString(R.string.Vs) + " " + vsPlayername);
                }

                // Elapsed time and expiry are worked out only after at least one move; otherwise
                // the middle line just asks for the first play.
                if (game.AllMoves.size() > 0) {
                    Time now = new Time();
                    now.setToNow();
                    now.switchTimezone("GMT");

                    Time lastMoveTime = new Time();
                    lastMoveTime.switchTimezone("GMT");
                    // The last move's Date fields are copied into a Time. The year is offset by
                    // 1900 because Date.getYear counts from 1900, and both classes number months
                    // from 0.
                    lastMoveTime.set(game.LastMoveDate.getSeconds(), (int) game.LastMoveDate.getMinutes(), (int) game.LastMoveDate.getHours(), (int) game.LastMoveDate.getDate(), (int) game.LastMoveDate.getMonth(), (int) game.LastMoveDate.getYear() + 1900);

                    // Each unit is truncated by integer division. For example, 90000 seconds gives
                    // 1500 minutes, 25 hours and 1 day.
                    long secondsPassed = (now.toMillis(false) - lastMoveTime.toMillis(false)) / 1000;

                    long minutesPassed = secondsPassed / 60;
                    long hoursPassed = minutesPassed / 60;
                    long daysPassed = hoursPassed / 24;

                    Time expiryTime = new Time();
                    expiryTime.switchTimezone("GMT");
                    expiryTime.set(lastMoveTime);

                    // Adding whole hours and then calling normalize rolls the extra hours over
                    // into days and months. A ranked game gets 3 * 24 = 72 hours.
                    if (game.IsRanked)
                        expiryTime.hour += (RANKED_DAYS_TO_EXPIRE * 24);
                    else
                        expiryTime.hour += (UNRANKED_DAYS_TO_EXPIRE * 24);

                    expiryTime.normalize(true);

                    // This is negative once the expiry time has passed, which falls into the
                    // about-to-expire branch below.
                    long expireSecondsLeft = (expiryTime.toMillis(false) - now.toMillis(false)) / 1000;
                    long expireMinutesLeft = expireSecondsLeft / 60;
                    long expireHoursLeft = expireMinutesLeft / 60;

                    // Only online games get the red warning, and only within 36 hours of expiry.
                    // For example, 30 hours left shows the N-hours message, 40 minutes shows the
                    // N-minutes message, and under 2 minutes shows about to expire.
                    if (expireHoursLeft < 36 && game.Type == GameType.Online) {
                        middleLine.setTextColor(Color.RED);
                        if (expireMinutesLeft < 2)
                            middleLine.setText(resources.getString(R.string.GameIsAboutToExpire));
                        else if (expireHoursLeft < 1)
                            middleLine.setText(String.format(resources.getString(R.string.GameWillExpireInNMinutes), expireMinutesLeft));
                        else
                            middleLine.setText(String.format(resources.getString(R.string.GameWillExpireInNHours), expireHoursLeft));
                    } else {
                        middleLine.setTextColor(resources.getColor(R.color.darkGray));

                        // A local move that was never posted takes priority over the elapsed time
                        Move lastMove = game.GetLastMove();
                        // If the last move was never submitted, the text depends on its state. A
                        // paused move and an unfinished move both ask you to finish the round, and
                        // a finished move means posting failed.
                        if (lastMove != null && !lastMove.WasSubmitted) {
                            if (lastMove.IsPaused)
                                middleLine.setText(resources.getString(R.string.Paused) + " - " + resources.getString(R.string.FinishThisRound));
                            else if (!lastMove.IsFinished)
                                middleLine.setText(resources.getString(R.string.FinishThisRound));
                            else
                                middleLine.setText(resources.getString(R.string.FailedToPostFinishYourTurn));
                        } else if (daysPassed > 0) {
                            // The text uses the largest nonzero unit, with singular strings for
                            // exactly 1. For example, 0 days and 5 hours shows the N-hours message
                            // with 5.
                            if (daysPassed == 1)
                                middleLine.setText(resources.getString(R.string.LastMoved1DayAgo));
                            else
                                middleLine.setText(String.format(resources.getString(R.string.LastMovedNDaysAgo), daysPassed));
                        } else if (hoursPassed > 0) {
                            if (hoursPassed == 1)
                                middleLine.setText(resources.getString(R.string.LastMoved1HourAgo));
                            else
                                middleLine.setText(String.format(resources.getString(R.string.LastMovedNHoursAgo), hoursPassed));
                        } else if (minutesPassed > 0) {
                            if (minutesPassed == 1)
                                middleLine.setText(resources.getString(R.string.LastMoved1MinuteAgo));
                            else
                                middleLine.setText(String.format(resources.getString(R.string.LastMovedNMinutesAgo), minutesPassed));
                        } else {
                            middleLine.setText(resources.getString(R.string.JustPlayed));
                        }
                    }
                } else {
                    middleLine.setTextColor(resources.getColor(R.color.darkGray));
                    middleLine.setText(resources.getString(R.string.MakeYourFirstPlay));
                }

                // A game that is over has no round text.
                if (game.GameOver) {
                    bottomLine.setText("");
                } else {
                    String roundStr = "";
                    // The round comes from the move count: 0–1 moves is round 1, 2–3 is round 2,
                    // 4–5 is round 3. Any other count leaves the round text empty.
                    switch (game.AllMoves.size()) {
                        case 0:
                        case 1:
                            roundStr = resources.getString(R.string.Round1);
                            break;
                        case 2:
                        case 3:
                            roundStr = resources.getString(R.string.Round2);
                            break;
                        case 4:
                        case 5:
                            roundStr = resources.getString(R.string.Round3);
                            break;
                    }

                    if (game.IsRanked) {
                        bottomLine.setText(resources.getString(R.string.RankedGame) + " - " + roundStr);
                        bottomLine.setTextColor(resources.getColor(R.color.accent));
                    } else {
                        bottomLine.setText(roundStr);
                        bottomLine.setTextColor(resources.getColor(R.color.darkGray));
                    }
                }

                // This runs after the lines above, so for an unseen game-over it replaces the top
                // and middle text they set.
                if (game.GameOver && !game.GameOverResultSeen) {
                    topLine.setText(String.format(resources.getString(R.string.GameOverVsPlayer), vsPlayername));
                    middleLine.setText(resources.getString(R.string.GameOverClickHereToSeeWhoWon));
                    middleLine.setTextColor(resources.getColor(R.color.darkGray));
                }
                break;
            }

            // Type 6 matches type 3, except it always computes elapsed and expiry time, even with
            // no moves, and has no unsubmitted-move branch.
            case 6: {
                ImageView trophy = (ImageView) theView.findViewById(R.id.ranked_game_trophy);
                TextView tileLetter = (TextView) theView.findViewById(R.id.tile_letter);
                TextView topLine = (TextView) theView.findViewById(R.id.top_text);
                TextView middleLine = (TextView) theView.findViewById(R.id.middle_text);
                TextView bottomLine = (TextView) theView.findViewById(R.id.bottom_text);

                if (game.IsRanked) {
                    trophy.setVisibility(View.VISIBLE);
                    tileLetter.setVisibility(View.GONE);
                } else {
                    trophy.setVisibility(View.GONE);
                    if (vsPlayername != null && vsPlayername.length() > 0) {
                        tileLetter.setText(vsPlayername.substring(0, 1).toUpperCase());
                    }
                    else
                        tileLetter.setText("");
                    tileLetter.setVisibility(View.VISIBLE);
                }

                if (vsPlayername == null || vsPlayername.length() == 0) {
                    if (game.AllMoves.size() == 0)
                        topLine.setText(resources.getString(R.string.WaitingForPlayerToPlayFirst));
                    else {
                        topLine.setText(resources.getString(R.string.FindingAnOpponent));
                    }
                }
                else {
                    topLine.setText(resources.getString(R.string.Vs) + " " + vsPlayername);
                }

                // LastMoveDate is read here without any move-count check, so their-move games need
                // it set even before the first move.
                Time now = new Time();
                now.setToNow();
                now.switchTimezone("GMT");

                Time lastMoveTime = new Time();
                lastMoveTime.switchTimezone("GMT");
                lastMoveTime.set(game.LastMoveDate.getSeconds(), (int) game.LastMoveDate.getMinutes(), (int) game.LastMoveDate.getHours(), (int) game.LastMoveDate.getDate(), (int) game.LastMoveDate.getMonth(), (int) game.LastMoveDate.getYear() + 1900);

                long secondsPassed = (now.toMillis(false) - lastMoveTime.toMillis(false)) / 1000;

                long minutesPassed = secondsPassed / 60;
                long hoursPassed = minutesPassed / 60;
                long daysPassed = hoursPassed / 24;

                Time expiryTime = new Time();
                expiryTime.switchTimezone("GMT");
                expiryTime.set(lastMoveTime);

                if (game.IsRanked)
                    expiryTime.hour += (RANKED_DAYS_TO_EXPIRE * 24);
                else
                    expiryTime.hour += (UNRANKED_DAYS_TO_EXPIRE * 24);

                expiryTime.normalize(true);

                long expireSecondsLeft = (expiryTime.toMillis(false) - now.toMillis(false)) / 1000;
                long expireMinutesLeft = expireSecondsLeft / 60;
                long expireHoursLeft = expireMinutesLeft / 60;

                if (expireHoursLeft < 36 && game.Type == GameType.Online) {
                    middleLine.setTextColor(Color.RED);
                    if (expireMinutesLeft < 2)
                        middleLine.setText(resources.getString(R.string.GameIsAboutToExpire));
                    else if (expireHoursLeft < 1)
                        middleLine.setText(String.format(resources.getString(R.string.GameWillExpireInNMinutes), expireMinutesLeft));
                    else
                        middleLine.setText(String.format(resources.getString(R.string.GameWillExpireInNHours), expireHoursLeft));
                } else {
                    middleLine.setTextColor(resources.getColor(R.color.darkGray));

                    // With no moves yet, the waiting message is formatted with the opponent's
                    // name.
                    if (game.AllMoves.size() == 0)
                        middleLine.setText(String.format(resources.getString(R.string.WaitingForPlayerToPlayFirst), vsPlayername));
                    else if (daysPassed > 0) {
                        if (daysPassed == 1)
                            middleLine.setText(resources.getString(R.string.LastMoved1DayAgo));
                        else
                            middleLine.setText(String.format(resources.getString(R.string.LastMovedNDaysAgo), daysPassed));
                    } else if (hoursPassed > 0) {
                        if (hoursPassed == 1)
                            middleLine.setText(resources.getString(R.string.LastMoved1HourAgo));
                        else
                            middleLine.setText(String.format(resources.getString(R.string.LastMovedNHoursAgo), hoursPassed));
                    } else if (minutesPassed > 0) {
                        if (minutesPassed == 1)
                            middleLine.setText(resources.getString(R.string.LastMoved1MinuteAgo));
                        else
                            middleLine.setText(String.format(resources.getString(R.string.LastMovedNMinutesAgo), minutesPassed));
                    } else {
                        middleLine.setText(resources.getString(R.string.JustPlayed));
                    }
                }

                String roundStr = "";
                switch (game.AllMoves.size()) {
                    case 0:
                    case 1:
                        roundStr = resources.getString(R.string.Round1);
                        break;
                    case 2:
                    case 3:
                        roundStr = resources.getString(R.string.Round2);
                        break;
                    case 4:
                    case 5:
                        roundStr = resources.getString(R.string.Round3);
                        break;
                }

                if (game.IsRanked) {
                    bottomLine.setText(resources.getString(R.string.RankedGame) + " - " + roundStr);
                    bottomLine.setTextColor(resources.getColor(R.color.accent));
                } else {
                    bottomLine.setText(roundStr);
                    bottomLine.setTextColor(resources.getColor(R.color.darkGray));
                }
                break;
            }

            // Type 8 covers finished games whose result has been seen, and rejected games.
            case 8: {
                TextView topLine = (TextView) theView.findViewById(R.id.top_text);
                TextView middleLine = (TextView) theView.findViewById(R.id.middle_text);
                TextView bottomLine = (TextView) theView.findViewById(R.id.bottom_text);
                ImageView leftTrophy = (ImageView) theView.findViewById(R.id.finished_trophy_left);
                ImageView rightTrophy = (ImageView) theView.findViewById(R.id.finished_trophy_right);

                if (game.IsRanked) {
                    leftTrophy.setVisibility(View.VISIBLE);
                    rightTrophy.setVisibility(View.VISIBLE);
                } else {
                    leftTrophy.setVisibility(View.GONE);
                    rightTrophy.setVisibility(View.GONE);
                }

                // A rejected game is checked before the result. Only a win shows the trophies at
                // full opacity; every other case dims them to half.
                Game.GameOverResult gameOverResult = game.GetGameOverResult();
                if (game.Rejected)
                {
                    topLine.setText(resources.getString(R.string.RejectedChallenge));
                    leftTrophy.setAlpha(0.5f);
                    rightTrophy.setAlpha(0.5f);
                }
                else if (gameOverResult == Game.GameOverResult.Win) {
                    topLine.setText(String.format(resources.getString(R.string.YouBeatPlayer), vsPlayername));
                    leftTrophy.setAlpha(1.0f);
                    rightTrophy.setAlpha(1.0f);
                } else if (gameOverResult == Game.GameOverResult.Draw) {
                    topLine.setText(String.format(resources.getString(R.string.DrawGameWithPlayer), vsPlayername));
                    leftTrophy.setAlpha(0.5f);
                    rightTrophy.setAlpha(0.5f);
                } else {
                    topLine.setText(String.format(resources.getString(R.string.YouLostToPlayer), vsPlayername));
                    leftTrophy.setAlpha(0.5f);
                    rightTrophy.setAlpha(0.5f);
                }

                // The finish date uses the last move date, formatted as year/month/day.
                middleLine.setText(new SimpleDateFormat("yyyy/MM/dd").format(game.LastMoveDate));

                // The bottom line shows only for ranked games and is hidden for unranked ones.
                if (game.IsRanked) {
                    bottomLine.setText(resources.getString(R.string.RankedGame));
                    bottomLine.setTextColor(resources.getColor(R.color.accent));
                    bottomLine.setVisibility(View.VISIBLE);
                } else
                    bottomLine.setVisibility(View.GONE);

                break;
            }
        }

        return theView;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the row's type lets the list view recycle only views of the same type, and
        // getView depends on that.
        return allItemsList.get(position).viewType;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only rows that hold a game respond to clicks, which matches getItem returning null for
        // the other rows.
        return allItemsList.get(position).game != null;
    }

    /**
     * Describes one row: its game (null for headers, footers, prompts and the start row), the
     * layout to inflate, and the view-type index used for recycling and binding.
     */
    private class ArrayListItemType {
        public Game game;
        public int layoutID;
        public int viewType;

        public ArrayListItemType(Game game, int layoutID, int viewType) {
            this.game = game;
            this.layoutID = layoutID;
            this.viewType = viewType;
        }

        /**
         * Builds a row with no game; getView treats such rows as static.
         */
        public ArrayListItemType(int layoutID, int viewType) {

            this.game = null;
            this.layoutID = layoutID;
            this.viewType = viewType;
        }
    }
}
