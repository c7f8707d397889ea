package stubs.server;

/**
 * Replacement server (stubs/): HTTP routes of the service jobs (wallet, top-up, fast pay, transfer, fund, quota
 * package, card authentication, message centre, home content, ads, app update).
 */
final class Services {

    private Services() {
    }

    static void routes(Http http) {
    }
}
