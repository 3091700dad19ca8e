package app.installation

data class FirebaseInstallationId(
    /**
     * The Firebase installation ID.
     */
    val fid: String?,

    /**
     * The auth token of the installation.
     */
    val authToken: String?
)
