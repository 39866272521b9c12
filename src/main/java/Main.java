/*
 * Runs a line-based TCP server that maps an HWID key to four fields (username, password, tag and
 * role). The map is loaded from data.txt at startup and rewritten in full after each addition.
 * main loads the database, reads the port from port.txt, then accepts connections forever, running
 * handleClient on its own thread for each socket. A client's first line chooses the action:
 * ADD_USER stores a record, BROADCAST relays a message to every connected socket, and any other
 * line is looked up as an HWID. The map and the client list are shared by all handler threads,
 * which is why both are concurrent collections.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Main {
    private static final String DATABASE_FILE = "data.txt";
    /**
     * Values always hold exactly four fields, in the order username, password, tag, role; the file
     * loader and ADD_USER both build them that way, and lookups join them back with ':'.
     */
    private static final Map<String, String[]> hwidDatabase = new ConcurrentHashMap<>();
    /**
     * A socket is listed from the start of handleClient until its finally block, and BROADCAST
     * iterates this list; copy-on-write lets that loop run while other threads add or remove
     * sockets.
     */
    private static final List<Socket> connectedClients = new CopyOnWriteArrayList<>();
    private static final String PORT_FILE = "port.txt";

    // Метод для чтения базы данных из файла
    private static void readDatabaseFromFile() throws IOException {
        // При первом запуске файла еще нет: база пуста
        if (!new File(DATABASE_FILE).exists()) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(DATABASE_FILE))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The -1 limit keeps trailing empty fields, so "abc:u:p::" still splits into five
                // parts and loads with an empty tag and role; lines with any other count are
                // skipped.
                String[] parts = line.trim().split(":", -1);
                if (parts.length == 5) {
                    String hwid = parts[0];
                    String[] info = new String[]{parts[1], parts[2], parts[3], parts[4]};
                    hwidDatabase.put(hwid, info);
                }
            }
        }
    }

    // Метод для обработки клиентов
    private static void handleClient(Socket socket) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
             PrintWriter writer = new PrintWriter(socket.getOutputStream(), true)) {

            // Добавляем клиента в список подключенных клиентов
            connectedClients.add(socket);

            // Читаем тип запроса от клиента
            String requestType = reader.readLine();
            // A client that closes without sending a line ends here; the finally block still
            // removes and closes its socket.
            if (requestType == null) {
                return;
            }
            requestType = requestType.trim();
            System.out.println("Received command: " + requestType);

            // Если запрос на добавление нового пользователя
            if (requestType.equals("ADD_USER")) {
                // Читаем данные нового пользователя
                String hwid = reader.readLine().trim();
                String username = reader.readLine().trim();
                String password = reader.readLine().trim();
                String tag = reader.readLine().trim();
                String role = reader.readLine().trim();

                // Двоеточие разделяет поля в файле и в ответе клиенту
                if (String.join("", hwid, username, password, tag, role).contains(":")) {
                    writer.println("User not added: ':' is not allowed.");
                    return;
                }

                // Добавляем нового пользователя в базу данных
                String[] userInfo = new String[]{username, password, tag, role};
                // An existing HWID is overwritten, not rejected.
                hwidDatabase.put(hwid, userInfo);
                System.out.println("Added new user to the database.");

                // Сохраняем обновленную базу данных в файл
                if (saveDatabaseToFile()) {
                    writer.println("User added successfully.");
                } else {
                    writer.println("User not saved.");
                }
            } else if (requestType.equals("BROADCAST")) {
                // Если запрос на рассылку сообщения
                String message = reader.readLine().trim();
                System.out.println("Received message to broadcast: " + message);

                // Отправляем сообщение всем подключенным клиентам
                for (Socket client : connectedClients) {
                    try {
                        PrintWriter clientWriter = new PrintWriter(client.getOutputStream(), true);
                        clientWriter.println("IRC: " + socket.getInetAddress().getHostAddress() + " > " + message);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Ожидаем получение HWID
                String hwid = requestType;
                System.out.println("Received HWID: " + hwid);

                // Проверяем наличие HWID в базе данных
                if (hwidDatabase.containsKey(hwid)) {
                    String[] userInfo = hwidDatabase.get(hwid);
                    // For the record {"bob","pw","vip","admin"} the reply is "1:bob:pw:vip:admin";
                    // an unknown HWID gets "0".
                    writer.println("1:" + String.join(":", userInfo));
                    System.out.println("Sent user information to client.");
                } else {
                    writer.println("0");
                    System.out.println("HWID not found in the database.");
                }
            }
        } catch (IOException e) {
            System.err.println("Error handling client: " + e.getMessage());
        } finally {
            try {
                // Удаляем клиента из списка подключенных клиентов после завершения соединения
                connectedClients.remove(socket);
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // Метод для сохранения базы данных в файл
    private static synchronized boolean saveDatabaseToFile() {
        try (PrintWriter writer = new PrintWriter(new FileWriter(DATABASE_FILE))) {
            for (Map.Entry<String, String[]> entry : hwidDatabase.entrySet()) {
                String hwid = entry.getKey();
                String[] userInfo = entry.getValue();
                writer.println(hwid + ":" + String.join(":", userInfo));
            }
            // PrintWriter does not throw on write errors, so checkError is the only way a failed
            // write reaches the caller, which then replies "User not saved."
            return !writer.checkError();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    // Метод для чтения порта из файла
    private static int readPortFromFile() throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(PORT_FILE))) {
            // Only the first line is read, and surrounding whitespace is trimmed before parsing.
            return Integer.parseInt(reader.readLine().trim());
        }
    }

    public static void main(String[] args) {
        try {
            // Читаем базу данных из файла
            readDatabaseFromFile();

            int port = readPortFromFile();

            // Запускаем сервер на указанном порте
            try (ServerSocket serverSocket = new ServerSocket(port)) {
                System.out.println("Server started. Waiting for connections...");

                // accept blocks until a client connects; the loop has no exit, so only an
                // IOException ends it, and try-with-resources then closes the server socket.
                while (true) {
                    // Принимаем входящее соединение
                    Socket clientSocket = serverSocket.accept();
                    System.out.println("Client connected: " + clientSocket.getInetAddress().getHostAddress());
                    // Создаем новый поток для обработки клиента
                    new Thread(() -> handleClient(clientSocket)).start();
                }
            }
        } catch (IOException e) {
            System.err.println("Server error: " + e.getMessage());
        }
    }
}
