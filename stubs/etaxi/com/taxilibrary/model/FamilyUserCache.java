package etaxi.com.taxilibrary.model;

/**
 * Plain stand-in for the signed-in family member of the account, which is not part of this
 * project. Its id is the key under which temperatures are saved.
 */
public class FamilyUserCache {

    private static FamilyUserCache instance;
    private User lastUser = new User(1);

    public static synchronized FamilyUserCache getInstance() {
        if (instance == null) {
            instance = new FamilyUserCache();
        }
        return instance;
    }

    public User getLastUser() {
        return lastUser;
    }

    public static class User {
        private int id;

        public User(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }
}
