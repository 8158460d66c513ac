# Stands in for the Adaptive Plus campaign server: serves the files under stubs/api.
python3 -m http.server 8080 -b 127.0.0.1 -d "$(dirname "$0")/api"
