/*
 * Shows how a caller drives the client library from start to finish. The session options carry the
 * user, the password as bytes and local-credential authentication. The session is opened on the
 * host, on an explicit port only when one is given, and is then authenticated. The example prints
 * the server's properties, archives and templates. It then builds a class, a folder inside it and
 * a document inside that, committing each one, reopens the document by id and searches for it by
 * title. The session is closed in a finally block, whichever step fails.
 */
package example;

import com.renlador.imisarc.client.ArchiveDescriptor;
import com.renlador.imisarc.client.AuthenticationType;
import com.renlador.imisarc.client.Entity;
import com.renlador.imisarc.client.EntityAccess;
import com.renlador.imisarc.client.EntityCollection;
import com.renlador.imisarc.client.EntityStub;
import com.renlador.imisarc.client.EntityType;
import com.renlador.imisarc.client.IASession;
import com.renlador.imisarc.client.IASessionOptions;
import com.renlador.imisarc.client.Template;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Map;

/**
 * What a caller of the library does: opens a session, logs in, prints the server properties, lists
 * the archives and templates, creates a class, a folder and a document, sets a property and the
 * classification code, commits, opens the document again, searches for it and closes the session.
 *
 * Arguments: [host [port [user [password]]]], by default localhost, the client's default port and
 * the stand-in server's user alice.
 */
public class ClientExample {

    public static void main(String[] args) throws Exception {
        // Arguments are read by position. The port, args[1], is handled further down, where the
        // session is opened.
        String host = (0 < args.length) ? args[0] : "localhost";
        String user = (2 < args.length) ? args[2] : "alice";
        String password = (3 < args.length) ? args[3] : "alice-secret";

        IASessionOptions options = new IASessionOptions();
        options.setUserName(user);
        // The password is passed to the options as UTF-8 bytes, not as a String.
        options.setPassword(password.getBytes(StandardCharsets.UTF_8));
        // Local credentials is the only authentication type offered.
        options.setAuthenticationDisposition(new AuthenticationType[] {AuthenticationType.LOCAL_CREDENTIALS});

        IASession session = new IASession();
        // The session object is created outside the try block, so the finally block can close it
        // even when open or authenticate throws.
        try {
            // The port is parsed only when it is given; a non-numeric value throws
            // NumberFormatException before any connection is made.
            if (1 < args.length) {
                session.open(host, Integer.parseInt(args[1]), options);
            } else {
                session.open(host, options);
            }
            // Authentication follows open; the later calls in this example run only after it
            // succeeds.
            session.authenticate();

            System.out.println("Server properties:");
            for (Map.Entry<String, Object> property : session.getProperties().entrySet()) {
                System.out.println("  " + property.getKey() + " = " + property.getValue());
            }
            System.out.println("Archives:");
            for (ArchiveDescriptor archive : session.getArchives().values()) {
                System.out.println("  " + archive.getId() + " " + archive.getName());
            }
            System.out.println("Templates:");
            for (Template template : session.getTemplates(null).values()) {
                System.out.println("  " + template.getId() + " (" + template.getEntityType() + ")");
            }

            // Folders stand in a class of the filing plan, documents in a folder.
            Entity plan = session.entityCreate(EntityType.CLASS, "PlanClass", null);
            plan.getProperties().get("sys:Title").setValue(String.class, "Example plan");
            plan.commit();
            Entity folder = session.entityCreate(EntityType.FOLDER, "CaseFolder", plan);
            folder.getProperties().get("sys:Title").setValue(String.class, "Example case");
            folder.commit();
            Entity document = session.entityCreate(EntityType.DOCUMENT, "LetterDocument", folder);
            document.getProperties().get("sys:Title").setValue(String.class, "Example letter");
            document.getProperties().get("doc:Sender").setValue(String.class, "Example sender");
            // The classification code is set before commit. The value printed below comes from
            // getPublicClassificationCode after the commit.
            document.setClassificationCode("D=1");
            document.commit();
            // The id is read after the commit and is the only handle used to reopen the document
            // once it is closed.
            String id = document.getId();
            System.out.println("Created document " + id + " with classification code "
                    + document.getPublicClassificationCode());
            document.close();
            folder.close();
            plan.close();

            // Opening again needs nothing but the id, so this read goes back to the server rather
            // than reusing the closed entity.
            Entity again = session.entityOpen(id, EntityAccess.OPEN_READ_ONLY);
            System.out.println("Opened again: doc:Sender = "
                    + again.getProperties().get("doc:Sender").getValue(String.class));
            again.close();

            // Limits the results to documents, searches recursively and matches on sys:Title; the
            // arguments passed as null are left unset.
            EntityCollection found = session.search(null, null, EnumSet.of(EntityCollection.Filter.DOCUMENTS), null,
                    null, EnumSet.of(EntityCollection.Options.RECURSIVE), "sys:Title = 'Example letter'", null, null);
            System.out.println("Search found " + found.count() + " document(s):");
            // Starts at index 0 with a page size equal to the hit count, so this single call
            // returns every hit.
            for (EntityStub stub : found.getPage(null, 0, (int) found.count())) {
                System.out.println("  " + stub.getId() + " " + stub.getClassificationCode());
            }
            found.close();
        } finally {
            session.close();
        }
    }
}
