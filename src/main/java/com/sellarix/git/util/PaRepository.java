package com.sellarix.git.util;

import com.sellarix.git.PaGit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.BranchConfig;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.FetchResult;
import org.eclipse.jgit.transport.RefSpec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This utility class contains repository related helper methods which use
 * functionality of the JGit library.
 *
 */
public class PaRepository {

    private static final Logger logger = LoggerFactory.getLogger(PaRepository.class);

    /**
     * This class has only static helpers and is never instantiated.
     */
    private PaRepository() {
    }

    /**
     * Updates the local copy of the git server branch which is tracked by the
     * local branch equivalent do the given branch to the current state of the
     * git server branch.<br>
     * <br>
     * There are two options which git server branch is used to update its local
     * copy: 1) If the given branchName is a remote tracking branch the local
     * copy of this branch is updated by the commit specified by the origin. 2)
     * If the given branchName is a local branch its merge entry in the
     * repository configuration file refers to the remote branch. So its the
     * commit of this remote branch which is used to update the local copy of
     * this remote branch.
     *
     * @param branchName the local or remote tracking branch name
     * @return the result of the fetch operation
     * @throws GitAPIException if a JGit API error occurs
     */
    public static FetchResult updateBranch(String branchName) throws GitAPIException {
        RefSpec refSpec = null;
        String remote = null;

        // A failed resolve only affects this log line. Its IOException is swallowed so the fetch
        // still runs.
        if (logger.isDebugEnabled()) {
            try {
                logger.debug(String.format("Update branch %s. Current commit: %s.", branchName, PaGit.getInstance().getGit().getRepository().resolve(branchName) != null ? PaGit.getInstance().getGit().getRepository().resolve(branchName).name() : null));
            } catch (IOException ex) {

            }
        }

        if (isRemoteTrackingBranch(branchName)) {
            remote = PaGit.getInstance().getGit().getRepository().getRemoteName(branchName);
            String branch = PaGit.getInstance().getGit().getRepository().shortenRemoteBranchName(branchName);
            // For example, "refs/remotes/origin/dev" gives remote "origin" and the refspec
            // "+refs/heads/dev:refs/remotes/origin/dev". The '+' forces the update even when it is
            // not a fast-forward.
            refSpec = new RefSpec(String.format("+refs/heads/%s:%s", branch, branchName));
        } else {
            Config repoConfig = PaGit.getInstance().getGit().getRepository().getConfig();
            // BranchConfig is keyed by the short branch name, not the full ref.
            BranchConfig branchConfig = new BranchConfig(repoConfig, PaBranchName.getShortBranchName(branchName));
            remote = branchConfig.getRemote();
            // This needs a resolvable local branch with remote and merge config. Both helpers
            // return null otherwise.
            refSpec = new RefSpec(String.format("+refs/heads/%s:refs/remotes/%s", getLocalServerBranch(branchName), getRemoteTrackingBranch(branchName)));
        }

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Fetching from: %s.", remote));
            logger.debug(String.format("Used RefSpec for fetch operation: %s.", refSpec.toString()));
        }

        FetchCommand fetch = PaGit.getInstance().getGit().fetch();
        fetch.setRemote(remote);
        fetch.setRefSpecs(new RefSpec[]{refSpec});
        // The monitor and the credentials are set only when configured, so JGit's defaults apply
        // otherwise.
        if (PaGit.getInstance().getProgressMonitor() != null) {
            fetch.setProgressMonitor(PaGit.getInstance().getProgressMonitor());
        }
        if (PaGit.getInstance().getCredentialProvider() != null) {
            fetch.setCredentialsProvider(PaGit.getInstance().getCredentialProvider());
        }
        return fetch.call();
    }

    /**
     * Updates the repository configuration of the local copy for the given
     * remote. If no remote with the given URL exists yet, a remote with the
     * given name is configured. Furthermore the given
     * <code>remoteBranch</code> is connected to a local tracking branch
     * <code>refs/remotes/remoteName/remoteBranch</code>.<br>
     * <br>
     * This method is idempotent and so it can be called several times.
     *
     * @param remoteUrl the new url of the remote
     * @param remoteBranch the branch on the remote side which is connected to
     * the local repository branch
     * @param remoteName the name of the remote
     * @return the tracking local branch name. It has the form <code>refs/remotes/remoteName/remoteBranch</code>
     * @throws IOException if a JGit API error occurs when changing the
     * configuration file
     * @throws GitAPIException if a JGit API error occurs when synching with the
     * remote branch
     */
    public static String connectRemoteBranch(String remoteUrl, String remoteBranch, String remoteName) throws IOException, GitAPIException {
        // A remote is looked up by exact URL first, which keeps this idempotent. An existing
        // remote is reused under its own name, even if that differs from remoteName, and its
        // config is left untouched.
        String remote = getRemoteName(remoteUrl);
        if (remote == null) {
            remote = remoteName;

            StoredConfig config = PaGit.getInstance().getGit().getRepository().getConfig();

            config.setString("remote", remote, "url", remoteUrl);

            // For example, branch "dev" on remote "_repo" gives
            // "+refs/heads/dev:refs/remotes/_repo/dev". The leading '+' allows non-fast-forward
            // updates of the tracking ref.
            String refSpec = "+refs/heads/" + remoteBranch + ":" + "refs/remotes/" + remote + "/" + remoteBranch;

            // setString replaces every existing fetch entry of this remote with this single
            // refspec.
            config.setString("remote", remote, "fetch", refSpec);
            // The config must be saved before updateBranch, so that the fetch finds the new
            // remote.
            config.save();
        }
        String ref = "refs/remotes/" + remote + "/" + remoteBranch;
        // The ref starts with "refs/remotes/", so updateBranch takes the remote tracking path,
        // which does not resolve the ref. That lets the first fetch create it.
        updateBranch(ref);
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Remote branch is now available with ref %s.", ref));
        }
        return ref;
    }

    /**
     * This is a short form of {@link PaRepository#connectRemoteBranch(java.lang.String, java.lang.String, java.lang.String)}.
     * In this variant the repository name taken from the url, prefixed with
     * '_', is used as remote name.
     *
     * @param remoteUrl the new url of the remote
     * @param remoteBranch the branch on the remote side which is connected to
     * the local repository branch
     * @return the tracking local branch name. It has the form <code>refs/remotes/remoteName/remoteBranch</code>
     * @throws GitAPIException if a JGit API error occurs when synching with the
     * remote branch
     * @throws IOException if a JGit API error occurs when changing the
     * configuration file
     */
    public static String connectRemoteBranch(String remoteUrl, String remoteBranch) throws GitAPIException, IOException {
        String name = GitServerNameUtil.getRepositoryFromUrl(remoteUrl);
        // The '_' prefix is always added to the name taken from the URL.
        name = "_" + name;
        return connectRemoteBranch(remoteUrl, remoteBranch, name);
    }

    /**
     * Removes a remote and its remote tracking branches from the local copy.
     *
     * @param remoteName the name of the remote
     * @throws IOException if the configuration file cannot be saved
     * @throws GitAPIException if a JGit API error occurs
     */
    public static void disconnectRemote(String remoteName) throws IOException, GitAPIException {
        // ALL lists local and remote branches. Only the remote tracking ones of this remote are
        // deleted below.
        List<Ref> branchList = PaGit.getInstance().getGit().branchList().setListMode(ListBranchCommand.ListMode.ALL).call();
        for (Ref ref : branchList) {
            // The trailing '/' keeps remote "a" from matching the branches of remote "ab".
            if (ref.getName().startsWith("refs/remotes/" + remoteName + "/")) {
                // Force skips the merged check, which would otherwise refuse to delete unmerged
                // tracking branches.
                PaGit.getInstance().getGit().branchDelete().setForce(true).setBranchNames(ref.getName()).call();
            }
        }

        StoredConfig config = PaGit.getInstance().getGit().getRepository().getConfig();
        // This drops the url and fetch entries together. It runs after the branches are deleted,
        // so the refs are gone before the remote is.
        config.unsetSection("remote", remoteName);
        config.save();
    }

    /**
     * Returns the name of the remote identified by the given <code>remoteUrl</code>.
     *
     * @param remoteUrl the url of the remote
     * @return the remote name or <code>null</code> if there is no remote for
     * the given <code>remoteUrl</code>
     */
    private static String getRemoteName(String remoteUrl) {
        StoredConfig config = PaGit.getInstance().getGit().getRepository().getConfig();
        Set<String> allRemotes = config.getSubsections("remote");
        for (String remote : allRemotes) {
            String url = config.getString("remote", remote, "url");
            // The comparison is an exact string match, so URLs that differ only in form count as
            // different remotes. A remote without a url yields null, which never matches.
            // remoteUrl itself must not be null.
            if (remoteUrl.equals(url)) {
                return remote;
            }
        }
        return null;
    }

    /**
     *
     * @param rep the repository
     * @param ref the full ref name of a local branch
     * @return the name of the corresponding remote branch connected to the
     * given local branch or <code>null</code>, if there is no connection
     */
    public static String getRemoteTrackingBranch(Repository rep, String ref) {
        // Unresolvable refs yield null, even when they look like remote tracking refs.
        if (!isValidRef(rep, ref)) {
            return null;
        }
        // A remote tracking ref is its own tracking branch.
        if (isRemoteTrackingBranch(rep, ref)) {
            return PaBranchName.getBranchName(ref);
        }

        Config repoConfig = rep.getConfig();
        BranchConfig branchConfig = new BranchConfig(repoConfig, PaBranchName.getShortBranchName(ref, rep));

        // JGit builds this from the branch's remote and merge entries. It is null when either is
        // missing.
        String remoteTrackingRef = branchConfig.getRemoteTrackingBranch();
        if (remoteTrackingRef != null) {
            return PaBranchName.getBranchName(remoteTrackingRef);
        }

        return null;
    }

    /**
     *
     * @param ref the full ref name of a local branch
     * @return the name of the corresponding remote branch connected to the
     * given local branch or <code>null</code>, if there is no connection
     */
    public static String getRemoteTrackingBranch(String ref) {
        // This does the same as the Repository variant, but on the current repository.
        if (!isValidRef(ref)) {
            return null;
        }
        if (isRemoteTrackingBranch(ref)) {
            return PaBranchName.getBranchName(ref);
        }

        Config repoConfig = PaGit.getInstance().getGit().getRepository().getConfig();
        BranchConfig branchConfig = new BranchConfig(repoConfig, PaBranchName.getShortBranchName(ref));

        String remoteTrackingRef = branchConfig.getRemoteTrackingBranch();
        if (remoteTrackingRef != null) {
            return PaBranchName.getBranchName(remoteTrackingRef);
        }

        return null;
    }

    /**
     *
     * @param ref the full ref name of a local branch
     * @return the name of the corresponding merge branch on the git server
     * which is tracked by the given local branch
     */
    public static String getLocalServerBranch(String ref) {
        if (!isValidRef(ref)) {
            return null;
        }
        // A remote tracking ref has no merge entry, so its short name is used.
        if (isRemoteTrackingBranch(ref)) {
            return PaBranchName.getShortBranchName(ref);
        }

        Config repoConfig = PaGit.getInstance().getGit().getRepository().getConfig();
        BranchConfig branchConfig = new BranchConfig(repoConfig, PaBranchName.getShortBranchName(ref));

        // The merge entry holds the server side ref, such as "refs/heads/dev".
        String mergeBranch = branchConfig.getMerge();
        if (mergeBranch != null) {
            return PaBranchName.getBranchName(mergeBranch);
        }

        return null;
    }

    /**
     *
     * @param ref the full ref name
     * @return <code>true</code>, if the given ref is a valid ref in the
     * repository
     */
    public static boolean isValidRef(String ref) {
        return isValidRef(PaGit.getInstance().getGit().getRepository(), ref);
    }

    /**
     *
     * @param rep the repository
     * @param ref the full ref name. Can be a branch or a commit
     * @return <code>true</code>, if the given ref is a valid ref in the
     * repository
     */
    public static boolean isValidRef(Repository rep, String ref) {
        try {
            // resolve also accepts abbreviated ids and expressions such as HEAD~1. So "valid"
            // means it resolves to an object, not that it is a branch.
            if (rep.resolve(ref) != null) {
                return true;
            }
        } catch (IOException ex) {
            // Nothing to do. Return false
        }
        return false;
    }

    /**
     *
     * @param ref the full ref name
     * @return <code>true</code>, if the given ref is connected to a remote
     * branch
     */
    public static boolean isRemoteTrackingBranch(String ref) {
        return isRemoteTrackingBranch(PaGit.getInstance().getGit().getRepository(), ref);
    }

    /**
     *
     * @param rep the repository
     * @param ref the full ref name
     * @return <code>true</code>, if the given ref is connected to a remote
     * branch
     */
    public static boolean isRemoteTrackingBranch(Repository rep, String ref) {
        // Only the prefix is checked, and the ref is not resolved, so the answer is also true for
        // refs that do not exist yet. Short forms like "<remote>/x" or "remotes/<remote>/x" count
        // too, but only for configured remotes.
        if (ref.startsWith("refs/remotes/")) {
            return true;
        }
        for (String remote : rep.getRemoteNames()) {
            if (ref.startsWith(remote + "/")) {
                return true;
            } else if (ref.startsWith("remotes/" + remote + "/")) {
                return true;
            }
        }
        return false;
    }

    public static String getBranchOfCommit(Repository rep, RevCommit commit) {
        // Closing a Git that wraps a given Repository does not close that repository.
        try (Git git = new Git(rep)) {
            // Only refs/heads are used for naming, so only local branches can be found. A name can
            // carry a "~n" or "^n" suffix when the commit is not a branch tip.
            Map<ObjectId, String> commitNames = git.nameRev().addPrefix(Constants.R_HEADS).add(commit).call();
            if (commitNames != null && commitNames.get(commit.getId()) != null) {
                return commitNames.get(commit.getId());
            }
        } catch (GitAPIException ex) {
            if (logger.isErrorEnabled()) {
                logger.error("A GitAPIException occured while calling NameRevCommand:", ex);
            }
        } catch (MissingObjectException ex) {
            if (logger.isErrorEnabled()) {
                logger.error("A MissingObjectException occured while calling NameRevCommand:", ex);
            }
        } catch (JGitInternalException ex) {
            if (logger.isErrorEnabled()) {
                logger.error("A JGitInternalException occured while calling NameRevCommand:", ex);
            }
        }
        // Every failure is logged and yields null, the same as for a commit without a branch.
        return null;
    }

    public static String getBranchOfCommit(RevCommit commit) {
        return getBranchOfCommit(PaGit.getInstance().getGit().getRepository(), commit);
    }

    /**
     * Returns a list of all local branches of the given repository.
     *
     * @param rep the repository
     * @return the list of all local branches
     */
    public static List<String> getLocalBranches(Repository rep) {
        List<String> branches = new ArrayList<>();
        try (Git git = new Git(rep)) {
            // The default list mode returns local branches only.
            List<Ref> refs = git.branchList().call();
            for (Ref ref : refs) {
                branches.add(PaBranchName.getShortBranchName(ref.getName(), rep));
            }
        } catch (GitAPIException ex) {
            if (logger.isErrorEnabled()) {
                logger.error("A GitAPIException occured while calling branchList command:", ex);
            }
        }
        return branches;
    }

    /**
     * Returns a list of all remote branches of the current repository.
     *
     * @return the list of all remote branches
     */
    public static List<String> getRemoteBranches() {
        return getRemoteBranches(PaGit.getInstance().getGit().getRepository());
    }

    /**
     * Returns a list of all remote branches of the given repository.
     *
     * @param rep the repository
     * @return the list of all remote branches
     */
    public static List<String> getRemoteBranches(Repository rep) {
        List<String> branches = new ArrayList<>();
        try (Git git = new Git(rep)) {
            // REMOTE mode lists only refs/remotes branches.
            List<Ref> refs = git.branchList().setListMode(ListBranchCommand.ListMode.REMOTE).call();
            for (Ref ref : refs) {
                branches.add(PaBranchName.getShortBranchName(ref.getName(), rep));
            }
        } catch (GitAPIException ex) {
            if (logger.isErrorEnabled()) {
                logger.error("A GitAPIException occured while calling branchList command:", ex);
            }
        }
        return branches;
    }

    /**
     * Returns a list of all local branches of the current repository.
     *
     * @return the list of all local branches
     */
    public static List<String> getLocalBranches() {
        return getLocalBranches(PaGit.getInstance().getGit().getRepository());
    }

    /**
     * Returns a list of all master branches of the given repository.
     *
     * @param rep the repository
     * @return the list of all master branches
     */
    public static List<String> getMasterBranches(Repository rep) {
        List<String> branches = new ArrayList<>();
        try (Git git = new Git(rep)) {
            List<Ref> refs = git.branchList().call();
            for (Ref ref : refs) {
                // The master test gets the full ref name. Only the short name is collected.
                if (PaBranchName.isMasterBranch(ref.getName(), rep)) {
                    branches.add(PaBranchName.getShortBranchName(ref.getName(), rep));
                }
            }
        } catch (GitAPIException ex) {
            if (logger.isErrorEnabled()) {
                logger.error("A GitAPIException occured while calling branchList command:", ex);
            }
        }
        return branches;
    }

    /**
     * Returns a list of all master branches of the current repository.
     *
     * @return the list of all master branches
     */
    public static List<String> getMasterBranches() {
        return getMasterBranches(PaGit.getInstance().getGit().getRepository());
    }

    /**
     * Returns a list of all code freeze branches of the given repository.
     *
     * @param rep the repository
     * @return the list of all code freeze branches
     */
    public static List<String> getCodeFreezeBranches(Repository rep) {
        List<String> branches = new ArrayList<>();
        try (Git git = new Git(rep)) {
            List<Ref> refs = git.branchList().call();
            for (Ref ref : refs) {
                // The code freeze test gets the full ref name. Only the short name is collected.
                if (PaBranchName.isCodeFreezeBranch(ref.getName(), rep)) {
                    branches.add(PaBranchName.getShortBranchName(ref.getName(), rep));
                }
            }
        } catch (GitAPIException ex) {
            if (logger.isErrorEnabled()) {
                logger.error("A GitAPIException occured while calling branchList command:", ex);
            }
        }
        return branches;
    }

    /**
     * Returns a list of all code freeze branches of the current repository.
     *
     * @return the list of all code freeze branches
     */
    public static List<String> getCodeFreezeBranches() {
        return getCodeFreezeBranches(PaGit.getInstance().getGit().getRepository());
    }

}
