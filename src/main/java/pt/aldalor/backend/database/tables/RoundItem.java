/*
 * Models one round record with links to two earlier rounds, a depth, a type, two participants, two
 * teams, four score values for each player, a winner and several ids, all kept as strings. Gson
 * maps it from upper-case JSON keys, and ORMLite stores it in the Round table keyed by id. The
 * Parcelable methods copy every field, including isLastRound, which is not a column. The Parcel
 * constructor and writeToParcel must keep the same field order, since a Parcel is read back by
 * position.
 */
package pt.aldalor.backend.database.tables;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Round")  public class RoundItem implements Parcelable {
    /**
     * Boxed Integer, so an id can be absent; it is still the table's primary key, and
     * writeToParcel guards its null case with a flag byte.
     */
    @DatabaseField(id = true) @SerializedName("ID") private Integer id;
    /**
     * Both earlier-round ids and all scores are strings as received; no parsing into numbers
     * happens in this class.
     */
    @DatabaseField @SerializedName("PREVROUND1_ID") private String prevround1_id;
    @DatabaseField @SerializedName("PREVROUND2_ID") private String prevround2_id;
    @DatabaseField @SerializedName("ROUND_DEPTH") private String round_depth;
    @DatabaseField @SerializedName("TYPE") private String type;
    /**
     * Not persisted by ORMLite and starts false; because it is a boxed Boolean, the parcel code
     * below keeps a third, null state for it.
     */
    private Boolean isLastRound = false;
    @DatabaseField @SerializedName("PARTICIPANT1_ID") private String participant1_id;
    @DatabaseField @SerializedName("PARTICIPANT2_ID") private String participant2_id;
    @DatabaseField @SerializedName("TEAM1_ID") private String team1_id;
    @DatabaseField @SerializedName("TEAM2_ID") private String team2_id;
    /**
     * Scores are four separate string columns per player, numbered one to four. The player1 values
     * come first, then player2, in both the fields and the parcel order.
     */
    @DatabaseField @SerializedName("SCORE1_PLAYER1") private String score1_player1;
    @DatabaseField @SerializedName("SCORE2_PLAYER1") private String score2_player1;
    @DatabaseField @SerializedName("SCORE3_PLAYER1") private String score3_player1;
    @DatabaseField @SerializedName("SCORE4_PLAYER1") private String score4_player1;
    @DatabaseField @SerializedName("SCORE1_PLAYER2") private String score1_player2;
    @DatabaseField @SerializedName("SCORE2_PLAYER2") private String score2_player2;
    @DatabaseField @SerializedName("SCORE3_PLAYER2") private String score3_player2;
    @DatabaseField @SerializedName("SCORE4_PLAYER2") private String score4_player2;
    @DatabaseField @SerializedName("TRIAL_ID") private String trial_id;
    @DatabaseField @SerializedName("AGENDA_ID") private String agenda_id;
    /**
     * winner is a plain string; this class does not derive it from the scores.
     */
    @DatabaseField @SerializedName("WINNER") private String winner;
    @DatabaseField @SerializedName("TAG") private String tag;

    public final static String ORDER_VALUE = "order";

    /**
     * No-argument constructor, so ORMLite and Gson can build instances before filling the fields
     * by reflection.
     */
    protected RoundItem() {

    }

    protected RoundItem(Parcel in) {
        // A zero flag byte means the writer had no id; any other value means an int follows.
        if (in.readByte() == 0) {
            id = null;
        } else {
            id = in.readInt();
        }
        prevround1_id = in.readString();
        prevround2_id = in.readString();
        round_depth = in.readString();
        type = in.readString();
        participant1_id = in.readString();
        participant2_id = in.readString();
        team1_id = in.readString();
        team2_id = in.readString();
        score1_player1 = in.readString();
        score2_player1 = in.readString();
        score3_player1 = in.readString();
        score4_player1 = in.readString();
        score1_player2 = in.readString();
        score2_player2 = in.readString();
        score3_player2 = in.readString();
        score4_player2 = in.readString();
        trial_id = in.readString();
        // Decodes the three-state byte: 0 gives null, 1 gives true and anything else gives false.
        // A false written as 2 reads back as false because 2 is not 1.
        byte tmpIsLastRound = in.readByte();
        isLastRound = tmpIsLastRound == 0 ? null : tmpIsLastRound == 1;
        agenda_id = in.readString();
        winner = in.readString();
        tag = in.readString();
    }

    public String getPrevround1_id() {
        return prevround1_id;
    }

    public void setPrevround1_id(String prevround1_id) {
        this.prevround1_id = prevround1_id;
    }

    public String getPrevround2_id() {
        return prevround2_id;
    }

    public void setPrevround2_id(String prevround2_id) {
        this.prevround2_id = prevround2_id;
    }

    public String getRound_depth() {
        return round_depth;
    }

    public void setRound_depth(String round_depth) {
        this.round_depth = round_depth;
    }

    public String getType() {
        return type;
    }

    /**
     * Takes a primitive boolean, so this setter can set only true or false, never null.
     */
    public void setIsLastRound(boolean isLastRound){
        this.isLastRound = isLastRound;
    }

    /**
     * Returns the boxed value, which is null after unparcelling a round whose flag was written as
     * null; unboxing it then throws NullPointerException.
     */
    public Boolean getIsLastRound(){
        return isLastRound;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getParticipant1_id() {
        return participant1_id;
    }

    public void setParticipant1_id(String participant1_id) {
        this.participant1_id = participant1_id;
    }

    public String getParticipant2_id() {
        return participant2_id;
    }

    public void setParticipant2_id(String participant2_id) {
        this.participant2_id = participant2_id;
    }

    public String getTeam1_id() {
        return team1_id;
    }

    public void setTeam1_id(String team1_id) {
        this.team1_id = team1_id;
    }

    public String getTeam2_id() {
        return team2_id;
    }

    public void setTeam2_id(String team2_id) {
        this.team2_id = team2_id;
    }

    public String getScore1_player1() {
        return score1_player1;
    }

    public void setScore1_player1(String score1_player1) {
        this.score1_player1 = score1_player1;
    }

    public String getScore2_player1() {
        return score2_player1;
    }

    public void setScore2_player1(String score2_player1) {
        this.score2_player1 = score2_player1;
    }

    public String getScore3_player1() {
        return score3_player1;
    }

    public void setScore3_player1(String score3_player1) {
        this.score3_player1 = score3_player1;
    }

    public String getScore4_player1() {
        return score4_player1;
    }

    public void setScore4_player1(String score4_player1) {
        this.score4_player1 = score4_player1;
    }

    public String getScore1_player2() {
        return score1_player2;
    }

    public void setScore1_player2(String score1_player2) {
        this.score1_player2 = score1_player2;
    }

    public String getScore2_player2() {
        return score2_player2;
    }

    public void setScore2_player2(String score2_player2) {
        this.score2_player2 = score2_player2;
    }

    public String getScore3_player2() {
        return score3_player2;
    }

    public void setScore3_player2(String score3_player2) {
        this.score3_player2 = score3_player2;
    }

    public String getScore4_player2() {
        return score4_player2;
    }

    public void setScore4_player2(String score4_player2) {
        this.score4_player2 = score4_player2;
    }

    public String getTrial_id() {
        return trial_id;
    }

    public void setTrial_id(String trial_id) {
        this.trial_id = trial_id;
    }

    public String getAgenda_id() {
        return agenda_id;
    }

    public void setAgenda_id(String agenda_id) {
        this.agenda_id = agenda_id;
    }

    public String getWinner() {
        return winner;
    }

    public void setWinner(String winner) {
        this.winner = winner;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes a presence byte before the id so that a null Integer is never unboxed; the reader
        // checks the same byte.
        if (id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(id);
        }
        dest.writeString(prevround1_id);
        dest.writeString(prevround2_id);
        dest.writeString(round_depth);
        dest.writeString(type);
        dest.writeString(participant1_id);
        dest.writeString(participant2_id);
        dest.writeString(team1_id);
        dest.writeString(team2_id);
        dest.writeString(score1_player1);
        dest.writeString(score2_player1);
        dest.writeString(score3_player1);
        dest.writeString(score4_player1);
        dest.writeString(score1_player2);
        dest.writeString(score2_player2);
        dest.writeString(score3_player2);
        dest.writeString(score4_player2);
        dest.writeString(trial_id);
        // Packs the three states into one byte, null as 0, true as 1 and false as 2. It sits
        // between trial_id and agenda_id to match the constructor's read order.
        dest.writeByte((byte) (isLastRound == null ? 0 : isLastRound ? 1 : 2));
        dest.writeString(agenda_id);
        dest.writeString(winner);
        dest.writeString(tag);
    }

    /**
     * Parcelable creator that rebuilds each round through the Parcel constructor; newArray only
     * allocates an array of nulls.
     */
    public static final Creator<RoundItem> CREATOR = new Creator<RoundItem>() {
        @Override
        public RoundItem createFromParcel(Parcel in) {
            return new RoundItem(in);
        }

        @Override
        public RoundItem[] newArray(int size) {
            return new RoundItem[size];
        }
    };
}
