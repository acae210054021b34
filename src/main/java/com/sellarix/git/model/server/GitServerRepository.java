package com.sellarix.git.model.server;

import com.sellarix.git.util.PaBranchName;
import com.sellarix.git.util.bitbucket.BitbucketRestCallGetBranchList;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Represents a git server repository.
 */
public class GitServerRepository {

    /**
     * This decides how the display name is formed and whether refs are fetched from the server on
     * demand.
     */
    public enum ServerType {
        GITBLIT, BITBUCKET
    }

    /**
     * Project, group, team or whatever. Usually a namespace for repositories.
     */
    protected String project = "";

    /**
     * Name of this repository.
     */
    protected String name;

    /**
     * Description of this repository.
     */
    protected String description;

    /**
     * Type of the git server hosting this repository.
     */
    protected ServerType serverType;

    /**
     * The refs are kept with full prefixes, such as "refs/heads/main". getBranches relies on that
     * prefix.
     */
    protected List<String> availableRefs = new ArrayList<>();

    /**
     * Set the name of this repository.
     *
     * @param name
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * Set the description of this repository.
     *
     * @param description String
     */
    public void setDescription(final String description) {
        this.description = description;
    }

    /**
     * Set the name of the project this repository is associated to.
     *
     * @param project String
     */
    public void setProject(final String project) {
        this.project = project;
    }

    /**
     * Get the server type. This indicates the type of the
     * git server that is currently associated to this repository.
     *
     * @return {@link ServerType}
     */
    public ServerType getServerType() {
        return serverType;
    }

    /**
     * Set the server type. This indicates the type of the
     * git server that is currently associated to this repository.
     *
     * @param serverType    {@link ServerType}
     */
    public void setServerType(ServerType serverType) {
        this.serverType = serverType;
    }

    /**
     * Sets the list of available refs of this repository, replacing
     * the existing refs.
     * The paths (e.g. refs/heads) will not be stripped.
     *
     * @param availableRefs
     */
    public void setAvailableRefs(List<String> availableRefs) {
        // The given list is stored, not copied. Later addRef calls and lazy loading therefore add
        // to the caller's list.
        this.availableRefs = availableRefs;
    }

    /**
     * The name of this repository.
     *
     * @return String
     */
    public String getName() {
        return name;
    }

    /**
     * Description of the repository.
     *
     * @return String
     */
    public String getDescription() {
        return description;
    }

    /**
     * Name of the project. For Stash (Bitbucket) projects this
     * will be the project key. For GitBlit repositories this might
     * be any value.
     *
     * @return  String
     */
    public String getProject() {
        return project;
    }

    /**
     * Gets the display name of the repository. The repository display name
     * usually is its plain repository name.
     * If the repository refers to a Bitbucket (Stash) server, its
     * display name is "${project}/${repoName}". This is the common name
     * Bitbucket uses.
     *
     * @return String
     */
    public String getDisplayName() {
        if (serverType == ServerType.BITBUCKET) {
            // For example, project "PRJ" with name "core" gives "PRJ/core".
            return project + '/' + name;
        }
        return name;
    }

    /**
     * Gets the heads that are available on the repository.
     * Note that the prefix (e.g. "refs/heads/") will be added to
     * the returned values.
     *
     * @return List of String
     */
    public List<String> getAvailableRefs() {
        // Only Bitbucket repositories load lazily, and only while the list is empty. If the server
        // returns no refs, every later call asks the server again.
        if ((serverType == ServerType.BITBUCKET) && availableRefs.isEmpty()) {
            loadRefsOfBitbucketRepository();
        }
        return availableRefs;
    }

    /**
     * Loads the branches of this repository from the Bitbucket server.
     */
    private void loadRefsOfBitbucketRepository() {
        final BitbucketRestCallGetBranchList restcall = new BitbucketRestCallGetBranchList();

        // For example, project "PRJ" and repository "core" give
        // "projects/PRJ/repos/core/branches".
        restcall.setSubUrl(String.format("projects/%s/repos/%s/branches", getProject(), getName()));

        restcall.execute();
        // The response is appended to any existing entries instead of replacing them.
        availableRefs.addAll(restcall.getRestResponse());
    }

    /**
     * Append a single ref to the repository. This could be useful
     * if one don't want to set a full list of refs (using
     * setAvailableRefs(List<String>).
     *
     * @param availableRef The head as string with prefix (e.g. "refs/heads/").
     */
    public void addRef(final String availableRef) {
        availableRefs.add(availableRef);
    }

    public List<String> getBranches() {
        List<String> result = new ArrayList<String>();
        for (String ref : getAvailableRefs()) {
            // Only local heads are kept. Tags and other refs are dropped, and the "refs/heads/"
            // prefix is removed by getBranchName.
            if (ref.startsWith("refs/heads/")) {
                // Calling this may trigger a server request through getAvailableRefs.
                result.add(PaBranchName.getBranchName(ref));
            }
        }
        return result;
    }

    /**
     * Overrides the default equals() implementation. Two instances
     * of this class are considered identical iff the values of
     * <code>name</code> and <code>project</code> are identical.
     */
    @Override
    public boolean equals(final Object other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        if (!(other instanceof GitServerRepository)) {
            return false;
        }

        final GitServerRepository otherRepo = (GitServerRepository) other;
        // Description, server type and refs play no part, so the same project and name on
        // different server types compare equal.
        return otherRepo.getName().equals(this.getName())
                && otherRepo.getProject().equals(this.getProject());
    }

    /**
     * Hash code based on <code>name</code> and <code>project</code>,
     * consistent with equals().
     */
    @Override
    public int hashCode() {
        return Objects.hash(name, project);
    }
}
