select p.id, p.name, a.value, c.latitude, c.longitude, p.radius
from {prefix}Place p
join {prefix}LatLongCoords c on c.pointId = p.id
left join {prefix}PlaceAttribute a on a.placeId = p.id and a.name = 'type'
where p.id in {idSet}
order by p.radius, p.id
