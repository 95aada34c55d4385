package com.ralbelor.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A questionnaire a user marked as favourite. It keeps the questionnaire's server id, not a row
 * reference, because the Procedures rows are replaced at every account sync.
 */
@Table(name = "Favorite")
public class Favorite extends Model {
    @Column(name = "user_id", index = true)
    public int userId;

    @Column(name = "procedure_id")
    public int procedureId;

    @Column(name = "updated_at")
    public Date updatedAt;

    /**
     * The questionnaire, filled by getFavorites.
     */
    public ProcedureModel procedureModel;

    public Favorite() {
    }

    /**
     * The user's favourites whose questionnaire is on the device, most recent first.
     */
    public static List<Favorite> getFavorites(int userId) {
        List<Favorite> favorites = new ArrayList<>();
        List<Favorite> rows = new Select().from(Favorite.class).where("user_id = ?", userId)
                .orderBy("updated_at DESC").execute();
        for (Favorite favorite : rows) {
            favorite.procedureModel = ProcedureModel.getById(favorite.procedureId);
            if (favorite.procedureModel != null) {
                favorites.add(favorite);
            }
        }
        return favorites;
    }
}
