select id
from {prefix}PositionLog
where uploadDatetime is null
order by id {sortOrder}
