/*
 * Stand-in for the Google+ entry point of Play services: the API and scope a client is built
 * with, and the account and profile of a connected client (see GoogleApiClient's stand-in).
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
    public static final Api API = new Api("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final AccountApi AccountApi = new AccountApi();
    public static final PeopleApi PeopleApi = new PeopleApi();

    private Plus() {
    }

    public static final class AccountApi {
        AccountApi() {
        }

        public String getAccountName(GoogleApiClient client) {
            return client.getConnectedAccount().email;
        }
    }

    public static final class PeopleApi {
        PeopleApi() {
        }

        public Person getCurrentPerson(GoogleApiClient client) {
            final GoogleApiClient.Account account = client.getConnectedAccount();
            return new Person() {
                @Override
                public String getId() {
                    return account.personId;
                }

                @Override
                public String getDisplayName() {
                    return account.displayName;
                }
            };
        }
    }
}
