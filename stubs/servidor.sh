# Stand-in do servidor de versoes (nao faz parte do app): publica stubs/versao.json em localhost:8765.
# Uso: bash stubs/servidor.sh  (em outro terminal, ou com & ao fundo)
cd "$(dirname "$0")" && exec python3 -m http.server 8765 --bind localhost
